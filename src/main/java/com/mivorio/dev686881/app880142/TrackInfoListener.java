package com.mivorio.dev686881.app880142;

/**
 * Receives a track's tags for the info dialog; null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(AudioTags aTags);
}
