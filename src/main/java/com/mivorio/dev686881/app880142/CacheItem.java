package com.mivorio.dev686881.app880142;

/**
 * One entry of the audio cache index, keyed by track URI in AudioCacheMap.
 */
public class CacheItem {

    /**
     * What is happening to a track: its download (READY to ERROR) or its playback (PLAYING to
     * STOPPED), as the cache service and the screens set it.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean pinned; // true while the track's file is kept in the cache
    public String path; // absolute path of the cached file
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Returns a blank item: not pinned, no path, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
