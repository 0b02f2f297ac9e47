package com.mivorio.dev686881.app880142;

import android.content.Context;

/**
 * The user's playback settings. The app has no settings screen, so they hold their defaults.
 */
public class PodcastPreferences {
    //----------------------------------------------------------------------------------------------
    static PlaybackMode getPlaybackMode(Context aContext) {
        return PlaybackMode.STREAM;
    }
}
