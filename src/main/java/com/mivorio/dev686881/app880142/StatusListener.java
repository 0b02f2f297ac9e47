package com.mivorio.dev686881.app880142;

/**
 * Told by AudioCacheMap whenever an item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
