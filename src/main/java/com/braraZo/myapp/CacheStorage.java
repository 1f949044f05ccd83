package com.braraZo.myapp;

import android.os.Environment;

public class CacheStorage {
    /**
     * The cache folder is on external storage, so it can be used only while that is mounted.
     */
    public static boolean isAvailable() {
        // A read-only mount is a different state, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
