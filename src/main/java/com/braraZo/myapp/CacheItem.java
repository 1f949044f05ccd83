package com.braraZo.myapp;

/**
 * One entry of the audio cache, keyed by the URI its audio was downloaded from.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }
    /**
     * Also the key in the map. It is empty only for items from empty().
     */
    public final String key;
    // The name of the audio file inside the cache folder
    public String filename = "";
    public int slot;
    public Status status = Status.READY;
    /**
     * Only items with this set have their file deleted on eviction.
     */
    public boolean cached;

    CacheItem(String key) {
        this.key = key;
    }
    /**
     * The item handed out where there is none: no key, no file, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
