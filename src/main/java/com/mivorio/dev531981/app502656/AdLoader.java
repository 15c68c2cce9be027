/*
 * Declares the callback that an AudioCacheMap calls after each change of a record, passing the
 * record's key and its new state.
 */
package com.mivorio.dev531981.app502656;

/**
 * The cache service's side as the screens see it (AudioCacheService implements it). Its listener
 * hears every change of a cache record's state.
 */
public interface AdLoader {

    /**
     * Told the key of a cache record and its state after each change.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
