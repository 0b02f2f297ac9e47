package com.mivorio.dev686881.app880142;

/**
 * Formats a playback time for the controls.
 */
public class TimeFormatter {
    //----------------------------------------------------------------------------------------------
    /**
     * Milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15". A negative time is 0.
     */
    static String format(int aMillis) {
        int seconds = Math.max(aMillis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
