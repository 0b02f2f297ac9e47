package com.mivorio.dev686881.app880142;

/**
 * A Shoutcast server's statistics, as StreamInfoTask reads them from its /7.html. empty() stands
 * for "no statistics" and is compared with ==.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");
    private final String name;
    /** The stream status: 0 when the source is off the air, non-zero when it is on. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    //----------------------------------------------------------------------------------------------
    ShoutcastInfo(String aName) {
        name = aName;
    }
    //----------------------------------------------------------------------------------------------
    static ShoutcastInfo empty() {
        return EMPTY;
    }
    //----------------------------------------------------------------------------------------------
    /** The title of the song on the air, "" when there is none. */
    String getName() {
        return name;
    }
}
