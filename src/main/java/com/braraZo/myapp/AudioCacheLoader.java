/*
 * Loads a saved cache index on the worker thread and passes it to AudioCacheService.registerCache
 * under its file name, then reports one local broadcast carrying the request's extras: LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. The map is registered only when the read succeeded and the
 * service was not stopped while reading.
 */
package com.braraZo.myapp;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file EXTRA_FILENAME into a new map and registers it under that name, where
 * AudioCacheService finds it once told LOADED.
 */
public class AudioCacheLoader extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.braraZo.myapp.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        // Not a foreground worker, so onStartCommand posts no notification.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            if (cancelled) {
                broadcast(intent, BROADCAST_PREFIX + "CANCELLED");
                return;
            }
            AudioCacheService.registerCache(filename, cache);
            broadcast(intent, BROADCAST_PREFIX + "LOADED");
        } catch (FileNotFoundException e) {
            broadcast(intent, BROADCAST_PREFIX + "FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(intent, BROADCAST_PREFIX + "ERROR");
        }
    }
}
