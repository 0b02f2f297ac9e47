package com.mivorio.dev686881.app880142;

/**
 * The cache service as the screens hold it (AudioCacheService implements it).
 */
public interface CacheBinding {
}
