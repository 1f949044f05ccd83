package com.braraZo.myapp;

/**
 * What a cache controller such as AudioCacheService offers its clients.
 */
public interface AudioCacheController {
    interface StatusListener {
        /**
         * Called only when a set status differs from the item's previous one, and outside the
         * map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
