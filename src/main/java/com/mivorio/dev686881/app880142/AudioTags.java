package com.mivorio.dev686881.app880142;

/**
 * A track's tags as AudioInfoTask and AssetInfoTask read them; a tag the track doesn't have is
 * null.
 */
class AudioTags {
    String title;
    String artist;
    String album;
    String year;
}
