/*
 * Writes one registered cache map to disk on the worker thread and reports SAVED, CANCELLED or
 * ERROR as a local broadcast carrying the request's extras. A file name with no registered map
 * counts as ERROR.
 */
package com.braraZo.myapp;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.braraZo.myapp.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        // A foreground worker, so onStartCommand posts the ongoing notification first.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Checked before writing, so a stopped worker leaves the file as it was.
        if (cancelled) {
            broadcast(intent, BROADCAST_PREFIX + "CANCELLED");
            return;
        }
        if (cache == null) {
            broadcast(intent, BROADCAST_PREFIX + "ERROR");
            return;
        }
        try {
            cache.save(this, filename);
            broadcast(intent, BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(intent, BROADCAST_PREFIX + "ERROR");
        }
    }
}
