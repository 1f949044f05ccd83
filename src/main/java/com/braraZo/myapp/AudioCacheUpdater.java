/*
 * Marks one key as downloaded in the cache index of a given file and writes that index back. The
 * registered map is used when there is one, and otherwise the file is read. The item gets PATH's
 * last segment as its file name, is flagged cached and set to DOWNLOADED, and the outcome is
 * broadcast as SAVED, CANCELLED or ERROR.
 */
package com.braraZo.myapp;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records in another cache file than the current one that a download of it has finished.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.braraZo.myapp.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"com.braraZo.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.braraZo.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.braraZo.myapp.extra.KEY");
        String path = intent.getStringExtra("com.braraZo.myapp.extra.PATH");
        try {
            // the map of that file, if it is registered, has the newest items
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = AudioCacheMap.load(this, filename);
            if (cancelled) {
                broadcast(intent, BROADCAST_PREFIX + "CANCELLED");
                return;
            }
            // Only the name is kept; getItemPath rebuilds the full path from the cache folder.
            cache.setItemFilename(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            broadcast(intent, BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(intent, BROADCAST_PREFIX + "ERROR");
        }
    }
}
