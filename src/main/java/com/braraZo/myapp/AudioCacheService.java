/*
 * Holds an in-memory audio cache map in an Android service that can be both started and bound, and
 * drives helper services that load, save and update that map on disk and download items into it.
 * Requests arrive as intents in onStartCommand or, when bound, as AudioCacheController calls.
 * Results come back as local broadcasts handled by the four inner receivers registered in
 * onCreate. Those receivers update the shared fields currentFilename, loadingFilename,
 * savingFilename and pendingFilename and the pending-download set, then send the service's own
 * AudioCache broadcasts. A load asked for while a save runs is parked until the save ends, and the
 * foreground notification stays up until the active-download count falls back to zero, when
 * unsaved changes are saved.
 */
package com.braraZo.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static cacheMaps registry is shared by every instance and reachable through registerCache
 * and getCache. Every other field here belongs to one service instance and is changed from its
 * receivers and its public methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Capacity given to every AudioCacheMap this class creates: in the currentCache initializer,
     * in switchCache and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Applies AudioCacheLoader results, but only for the file being loaded or the current file. A
     * result flagged merge-and-delete is folded into the current cache rather than replacing it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            // LOADED has two paths. A merge-and-delete result goes through mergeCache. A normal
            // result switches to the loaded map with merge set to true, so edits made in memory
            // before the load finished are carried into it.
            if ("com.braraZo.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.braraZo.myapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the loaded file is the current one or no
                        // map is registered under it, and then nothing is broadcast and no change
                        // time is recorded.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // If no map is registered under filename, switchCache installs an empty
                        // one and calls loadCache. That call returns early while filename is still
                        // in loadingFilename, which is why loadingFilename is cleared only after
                        // this call.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Mark the cache as changed so that it gets saved
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, because loadCache ignores a request for the name still
                        // held here; clearing it before switchCache would let a second load start
                        // for the same file.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.braraZo.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.braraZo.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.braraZo.myapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Remember that the cache file to merge does not exist
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.braraZo.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.braraZo.myapp.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Applies AudioCacheSaver results for the file named in savingFilename. Each of the three
     * outcomes clears savingFilename and then starts any load that onStartCommand parked in
     * pendingFilename, so that load runs once the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.braraZo.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or an
                    // error, hasUnsavedChanges still returns true, and the next saveCacheIfChanged
                    // tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // If a file was specified to be loaded but was pending saving then load it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache already clears pendingFilename when the names match; the next
                        // line empties it in every case.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.braraZo.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // If a file was specified to be loaded but was pending saving then load it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.braraZo.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // If a file was specified to be loaded but was pending saving then load it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Applies results from AudioCacheUpdater, which startUpdater runs for downloads that belong to
     * a cache file other than the current one. A key is removed from the pending set before
     * finishDownload, so a repeated broadcast for the same key finds it no longer pending and does
     * not lower the count a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorKey;
            String cancelledKey;
            String action = intent.getAction();
            if ("com.braraZo.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater sends the KEY and PATH extras that startUpdater set: the source URI
                // and the downloaded file's path.
                String savedKey = intent.getStringExtra("com.braraZo.myapp.extra.KEY");
                if (savedKey != null && savedKey.length() > 0) {
                    String savedPath = intent.getStringExtra("com.braraZo.myapp.extra.PATH");
                    // The autoplay flag and PendingIntent travel from download() through the
                    // FileDownloader extras, and startUpdater copies them to the updater. A
                    // PendingIntent that was cancelled in the meantime is ignored.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a pending download decrements the count
                    if (isPendingDownload(savedKey)) {
                        // The key must leave the pending set before finishDownload runs, otherwise
                        // a later broadcast for the same key would lower the count again.
                        removePending(savedKey);
                        broadcastDownloaded(savedKey, savedPath);
                        finishDownload();
                    }
                    else
                        broadcastDownloaded(savedKey, savedPath);
                }
            }
            else if ("com.braraZo.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                cancelledKey = intent.getStringExtra("com.braraZo.myapp.extra.KEY");
                if (cancelledKey != null && cancelledKey.length() > 0) {
                    // Only a pending download decrements the count
                    if (isPendingDownload(cancelledKey)) {
                        removePending(cancelledKey);
                        finishDownload();
                    }
                }
            }
            else if ("com.braraZo.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                errorKey = intent.getStringExtra("com.braraZo.myapp.extra.KEY");
                if (errorKey != null && errorKey.length() > 0) {
                    // Only a pending download decrements the count
                    if (isPendingDownload(errorKey)) {
                        removePending(errorKey);
                        finishDownload();
                    }
                }
            }
        }
    }
    /**
     * Applies FileDownloader events. The AUDIO_CACHE_FILENAME extra names the cache that was
     * current when download() was called, and isCurrent tells whether it still is. Events for
     * another cache are still applied when the current map holds the key. A finished download for
     * another cache is also passed to startUpdater so that cache's file is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorKey;
            String cancelledKey;
            String progressKey;
            String downloadedKey;
            String downloadedPath;
            String action = intent.getAction();
            // Set by download() from currentFilename; it can be null when the downloader was
            // started from elsewhere, and then isCurrent is false.
            String filename = intent.getStringExtra("com.braraZo.myapp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.braraZo.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingKey = intent.getStringExtra(EXTRA_FROM_URI);
                // Because the set holds each key once, adding a key that download() already added
                // leaves the set unchanged. The active-download count is not raised here, only in
                // showForegroundNotification.
                if (downloadingKey != null && downloadingKey.length() > 0 && (isCurrent || currentCache.hasItem(downloadingKey))) {
                    String downloadingPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Update the cache record with the downloading status
                    currentCache.setItemStatus(downloadingKey, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(downloadingKey);
                    broadcastDownloading(downloadingKey, downloadingPath);
                }
            }
            // Tested separately from the DOWNLOADING branch above; an intent has one action, so at
            // most one of the two matches.
            if ("com.braraZo.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                downloadedKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (downloadedKey != null && downloadedKey.length() > 0) {
                    // Example: the download starts with cache A current, then the user switches to
                    // B. The broadcast names A, so isCurrent is false, and B is updated here only
                    // if it also lists the key.
                    if (isCurrent || currentCache.hasItem(downloadedKey)) {
                        downloadedPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCached(downloadedKey, true);
                        // Update the cache record with the downloaded status
                        currentCache.setItemStatus(downloadedKey, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Only a download of the current cache or a pending one decrements the count
                        boolean finish = isCurrent || isPendingDownload(downloadedKey);
                        removePending(downloadedKey);
                        broadcastDownloaded(downloadedKey, downloadedPath);
                        if (finish) {
                            finishDownload();
                        }
                    }
                    // The updater runs for any download whose cache is no longer current, even
                    // when the current map was updated above, so the cache it was requested for
                    // also records the file.
                    if (!isCurrent) {
                        String destination = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, downloadedKey, destination, intent);
                    }
                }
            }
            else if ("com.braraZo.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                progressKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (progressKey != null && progressKey.length() > 0) {
                    // If the current cache does not contain this file then don't show the progress
                    if (isCurrent || currentCache.hasItem(progressKey)) {
                        // Both values default to 0 when the extra is absent and are narrowed to
                        // int for the progress bar. For example, 512 of 2048 bytes draws a
                        // quarter-filled bar.
                        long progress = intent.getLongExtra("com.braraZo.myapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.braraZo.myapp.extra.TOTAL_BYTES", 0);
                        String outputPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown, so "/x/y/song.mp3" is shown as
                        // "song.mp3".
                        String outputFilename = outputPath != null ? fileNameOf(outputPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(outputFilename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so each update replaces
                        // that notification's content instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.braraZo.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                cancelledKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (cancelledKey != null && cancelledKey.length() > 0) {
                    // If the current cache does not contain this file then don't update or decrement the count
                    if (isCurrent || currentCache.hasItem(cancelledKey)) {
                        // Update the cache record with the cancelled status
                        currentCache.setItemStatus(cancelledKey, CacheItem.Status.CANCELLED);
                        // The count goes down only for the current cache or a pending key, which
                        // keeps events for unrelated keys from stopping the foreground
                        // notification early.
                        if (isCurrent || isPendingDownload(cancelledKey)) {
                            removePending(cancelledKey);
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.braraZo.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                errorKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (errorKey != null && errorKey.length() > 0) {
                    // If the current cache does not contain this file then don't broadcast or decrement the count
                    if (isCurrent || currentCache.hasItem(errorKey)) {
                        // Update the cache record with the error status
                        currentCache.setItemStatus(errorKey, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's own message is passed on when present. Otherwise
                        // broadcastError sends the generic error with an empty EXTRA_FILE and no
                        // message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Forward the error message from the FileDownloader
                            Intent error_intent = new Intent();
                            error_intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
                            error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            error_intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(error_intent);
                        }
                        else
                            // Use a generic message
                            broadcastError();
                        if (isCurrent || isPendingDownload(errorKey)) {
                            removePending(errorKey);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
    /**
     * Cache maps keyed by cache filename. The map is created on first registerCache and is a
     * ConcurrentHashMap, so it can be read from threads other than the one registering.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    // Time of the most recent change to the cache
    private long lastChangeTime;
    // The cache was most recently saved at this time. If modified after being saved then unsaved changes exist
    private long lastSaveTime;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update changes this one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; the progress branch of FileDownloaderReceiver posts through it.
     */
    private NotificationManager notificationManager;
    /**
     * Keys of downloads started but not yet finished. It is null when empty: created by
     * addPendingDownload and dropped by removePending when the last key leaves.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the saver is writing, or empty when no save runs. It is null until onCreate
     * registers the saver receiver, and every check of it allows for null.
     */
    private String savingFilename;
    /**
     * Name of the file the loader is reading, or empty. loadCache refuses a second load of the
     * same name while it is set.
     */
    private String loadingFilename;
    /**
     * Name of the file currentCache belongs to. It is empty until switchCache runs, and save and
     * load requests without a filename fall back to it.
     */
    String currentFilename = "";
    // A load request that waits until the save operation completes
    private String pendingFilename = "";
    /**
     * The receivers are created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A null cache removes the entry for filename. A null or empty filename is ignored, so no map
     * is ever stored under an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        // Created lazily, so getCache returns null for every name until the first registration.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }
    /**
     * Records that a cache file to merge is missing: it writes true under "notfound_" plus the
     * filename, for example "notfound_cache.dat", in the private "AudioCacheService" preferences.
     * A null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        String fileNotFound = "notfound_" + filename;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean(fileNotFound, true);
        // apply() writes to disk in the background and does not report failure.
        editor.apply();
    }
    /**
     * Each download() call adds one to activeDownloads here, and finishDownload takes one away.
     * Reusing one notification id means repeated calls update a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Hands a finished download to AudioCacheUpdater for a cache file that is no longer current.
     * Any null or empty argument makes it do nothing.
     */
    private void startUpdater(String filename, String sourceUri, String destination, Intent source) {
        if (filename == null || filename.isEmpty())
            return;
        if (sourceUri == null || sourceUri.isEmpty())
            return;
        if (destination == null || destination.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.braraZo.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            // All of the downloader's extras are copied first, including the autoplay flag and
            // PendingIntent. The three puts below then replace the cache filename, key and path
            // with the checked values.
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.braraZo.myapp.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.braraZo.myapp.extra.KEY", sourceUri);
        intent.putExtra("com.braraZo.myapp.extra.PATH", destination);
        // ContextCompat starts it as a foreground service from API 26 and as an ordinary service
        // below that.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Returns null for a null or empty name, before the first registration, and for names not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }
    /**
     * Always writes the current map, under whatever name is given, so a name other than
     * currentFilename stores the current content under that name.
     */
    void saveCache(String filename) {
        startSaver(filename, this.currentCache);
    }
    /**
     * This wrapper and the ones below do nothing, or return a default, when currentCache is null,
     * which is the case after onDestroy.
     */
    public void setItemSlot(String filename, int slot) {
        if (this.currentCache != null)
            currentCache.setItemSlot(filename, slot);
    }
    public void updateItemStatus(String filename, int slot, CacheItem.Status status) {
        if (this.currentCache != null) {
            currentCache.setItemStatus(filename, slot, status);
        }
    }
    public void setItemStatus(String filename, CacheItem.Status status) {
        if (this.currentCache != null)
            currentCache.setItemStatus(filename, status);
    }
    /**
     * Makes the map for filename current and sets currentFilename in both cases. An unregistered
     * name gets a new empty map that is registered and filled by an asynchronous load; the
     * previous map is then dropped without merging. A registered map gets this service's
     * listeners, absorbs the previous map when merge is true, and becomes current.
     */
    void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        // The new map receives statusListener here, because the AudioCacheMap constructor takes
        // only the delete listener.
        if (cacheMap == null) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.currentCache.statusListener = this.statusListener;
            registerCache(filename, this.currentCache);
            loadCache(filename);
        }
        else {
            // Listeners are attached again because a registered map may have been created without
            // them or detached by onDestroy.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = this.statusListener;
            // Merge any unsaved changes into the cache to be used
            if (merge && this.currentCache != null && cacheMap != this.currentCache)
                cacheMap.merge(currentCache);
            // When the registered map is the current one, merging is skipped so that it does not
            // merge with itself.
            this.currentCache = cacheMap;
        }
        this.currentFilename = filename;
    }
    /**
     * Starts AudioCacheSaver for one map. It ignores a null map, an empty name, and a repeat
     * request for the file already being saved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        // Only one save per name runs at a time; savingFilename is cleared by
        // AudioCacheSaverReceiver when the saver reports back.
        if (filename.equals(this.savingFilename))
            return;
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, so getCache(filename) returns this map by the time
        // the saver runs.
        registerCache(filename, cacheMap);
        saver.putExtra(EXTRA_FILENAME, filename);
        this.savingFilename = filename;
        ContextCompat.startForegroundService(this, saver);
    }
    /**
     * Folds the map registered under filename into the current cache and deletes that file. It
     * returns false with no change when filename is empty, is the current file, or has no
     * registered map. Otherwise the merged map becomes current and is registered under
     * currentFilename, while the source file is deleted, marked not found, and removed from the
     * registry.
     */
    boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        // Merging the current file into itself would change nothing and would then delete its own
        // file below.
        if (filename.equals(this.currentFilename))
            return false;
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null)
            return false;
        if (cacheMap != null) {
            // The merged map takes over as current, so it needs the service's listeners just as in
            // switchCache.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;
            if (cacheMap != this.currentCache && this.currentCache != null) {
                cacheMap.merge(currentCache);
            }
            // currentFilename is unchanged, so the merged content will be saved under the current
            // name.
            this.currentCache = cacheMap;
            // Update the map to include the merged items
            registerCache(this.currentFilename, this.currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place the flag and registry use as the key.
        File file = this.getFileStreamPath(filename);
        String cachePath = file.getAbsolutePath();
        // Deletion runs in a DeleteFileTask, and its result is not used.
        if (file.exists())
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public final void onFinished(boolean success) {
                }
            }).execute(cachePath);
        // Marked not found whether or not a file existed, so the merged file is treated as gone
        // from now on.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename);
        return true;
    }
    /**
     * Starts a save only when a change is newer than the last successful save; startSaver still
     * skips it when no file name is set.
     */
    private void saveCacheIfChanged() {
        if (this.hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }
    /**
     * Returns true when the uri is already pending, or already cached with its file present, and
     * starts nothing in those cases. Returns false when there is no cache, the uri is empty, or
     * storage is unavailable. Otherwise it queues the item, starts FileDownloader and returns
     * true.
     */
    public boolean download(String uri, boolean allowOverwrite, boolean autoplay, PendingIntent audioReadyIntent) {
        // Checked before the null test; isPendingDownload returns false for null, so a null uri
        // goes on to be rejected below.
        if (isPendingDownload(uri))
            return true;
        if (this.currentCache == null || uri == null || uri.length() <= 0)
            return false;
        // allowOverwrite only decides whether the already-cached shortcut is used.
        if (!allowOverwrite) {
            // If already cached then only report it
            if (currentCache.isCached(uri)) {
                String path = currentCache.getItemPath(uri);
                // If the recorded file is missing, the method goes on and downloads it again.
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }

        // Checked after the shortcut, so items already present can be reported even when storage
        // is unavailable.
        if (!CacheStorage.isAvailable()) {
            return false;
        }
        // Queue the new cache item
        currentCache.setItemStatus(uri, CacheItem.Status.QUEUED);
        // Creates the cache directory if it is missing; the result of mkdirs is not checked.
        File dir = new File(this.currentCache.getCachePath());
        dir.mkdirs();
        // The generated name is stored before getItemPath is read for the TO_PATH extra below.
        String outputFilename = currentCache.createItemFilename(uri);
        currentCache.setItemFilename(uri, outputFilename);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, uri);
        downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(uri));
        downloaderIntent.putExtra("com.braraZo.myapp.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Sent back in every FileDownloader broadcast, where FileDownloaderReceiver compares it
        // with currentFilename to decide whether the download still belongs to the current cache.
        downloaderIntent.putExtra("com.braraZo.myapp.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloaderIntent.putExtra("com.braraZo.myapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (audioReadyIntent != null)
            downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, audioReadyIntent);
        downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
        // Reject an HTML document returned instead of the audio
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.braraZo.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // Starts with empty text; the PROGRESS broadcasts later fill in the file name and progress
        // bar.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Raises activeDownloads before the downloader starts, so the finishing broadcast that
        // lowers it always comes after this increment.
        showForegroundNotification(notification);
        startService(downloaderIntent);
        // Added after startService, so a second download() call for the same uri returns true at
        // the top without starting anything.
        addPendingDownload(uri);
        return true;
    }
    public boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Removes the downloaded file for a cached key. It returns true whenever the key is cached,
     * even when the path is empty, and false when there is no cache, the key is empty, storage is
     * unavailable, or the key is not cached. When the file exists, the status change and broadcast
     * happen later in the delete callback.
     */
    public boolean deleteCache(final String filename) {
        if (this.currentCache == null)
            return false;
        if (filename == null || filename.length() <= 0)
            return false;
        if (!CacheStorage.isAvailable())
            return false;
        // Only a cached item can be deleted
        if (currentCache.isCached(filename)) {
            String path = currentCache.getItemPath(filename);
            // With an empty path the item is left cached and unchanged, yet the method still
            // returns true.
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // Runs when the background delete ends. Success marks the key not cached and
                    // READY and broadcasts DELETED; failure broadcasts an error message naming the
                    // path.
                    DeleteFileTask.Callback deletedListener = new DeleteFileTask.Callback() {
                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                // No longer in cache
                                currentCache.setCached(filename, false);
                                currentCache.setItemStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                            }
                            else {
                                String error = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(filename, error);
                            }
                        }
                    };
                    new DeleteFileTask(deletedListener).execute(path);
                }
                else {
                    // No longer in cache
                    currentCache.setCached(filename, false);
                    currentCache.setItemStatus(filename, CacheItem.Status.READY);
                }
            }
            // A missing file is only unmarked and gets no DELETED broadcast.
            return true;
        }
        return false;
    }
    /**
     * Returns CacheItem.empty() instead of null when there is no cache, so callers can skip null
     * checks.
     */
    public CacheItem getItem(String filename) {
        if (this.currentCache == null)
            return CacheItem.empty();
        return currentCache.getItem(filename);
    }
    public boolean hasItem(String filename) {
        if (this.currentCache == null)
            return false;
        return currentCache.hasItem(filename);
    }
    public boolean isCached(String filename) {
        if (this.currentCache == null)
            return false;
        return currentCache.isCached(filename);
    }
    public String getItemPath(String key) {
        if (this.currentCache == null)
            return "";
        return currentCache.getItemPath(key);
    }
    public String getItemFilename(String path) {
        if (this.currentCache == null)
            return "";
        return currentCache.getItemFilename(path);
    }
    /**
     * The flag is the cached marker that isCached reads and that download() checks before
     * starting.
     */
    public void setItemFlag(String key, boolean flag) {
        if (this.currentCache != null)
            currentCache.setCached(key, flag);
    }

    public String getCachePath() {
        return this.currentCache != null ? this.currentCache.getCachePath() : "";
    }
    /**
     * Compares millisecond timestamps. For example, a change at 1000 with a save at 900 returns
     * true, and a save completing at 1200 returns false. Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alert-once settings keep the repeated progress updates quiet and not
            // swipeable.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Setting the set to null when it is empty is the state isPendingDownload reads as having no
     * pending downloads.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    /**
     * Lowers activeDownloads and, when it reaches zero, saves any unsaved changes and removes the
     * foreground notification. For example, two downloads give 2; the first finish gives 1 and
     * nothing else happens; the second gives 0 and triggers the save.
     */
    private void finishDownload() {
        --this.activeDownloads;
        // Clamped at zero, so extra finishes, such as for the current cache's downloads already
        // counted elsewhere, cannot push the count negative.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            this.saveCacheIfChanged();
            this.stopForeground(true);
        }
    }
    /**
     * Attached to every map the service uses; a deletion reported by the map becomes a DELETED
     * broadcast on success or an error message naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            }
            else {
                String error = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(filename, error);
            }
        }
    };
    /**
     * Field initializers run in the order they are written, so deleteListener above is already set
     * when this map is built. statusListener below is still null here, which is why onCreate
     * attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Every item status change counts as an unsaved change, is broadcast, and is passed to
     * listener if one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Updating lastChangeTime here is what makes saveCacheIfChanged save after a download
            // finishes.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };
    /**
     * The status is sent by its enum name, and receivers rebuild it from that string.
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent status_update_intent = new Intent();
        status_update_intent.setAction(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
        status_update_intent.addCategory(Intent.CATEGORY_DEFAULT);
        status_update_intent.putExtra(EXTRA_STATUS, status.name());
        status_update_intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(status_update_intent);
    }
    /**
     * Returns false when there is no pending set or the uri is null, and otherwise checks
     * membership.
     */
    boolean isPendingDownload(String uri) {
        if (this.pendingDownloads == null)
            return false;
        if (uri == null)
            return false;
        return this.pendingDownloads.contains(uri);
    }
    /**
     * The set is created on first use; an ArraySet suits the few downloads that run at once.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(uri);
    }
    /**
     * The broadcast helpers below share one shape: a local broadcast with the default category and
     * the extras the receivers read.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent status_update_intent = new Intent();
        status_update_intent.setAction(AudioCacheService.BROADCAST_ACTION_LOADED);
        status_update_intent.addCategory(Intent.CATEGORY_DEFAULT);
        status_update_intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(status_update_intent);
    }
    void broadcastSaved(String filename) {
        Intent status_update_intent = new Intent();
        status_update_intent.setAction(AudioCacheService.BROADCAST_ACTION_SAVED);
        status_update_intent.addCategory(Intent.CATEGORY_DEFAULT);
        status_update_intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(status_update_intent);
    }
    void broadcastCancelled(String filename) {
        Intent status_update_intent = new Intent();
        status_update_intent.setAction(AudioCacheService.BROADCAST_ACTION_CANCELLED);
        status_update_intent.addCategory(Intent.CATEGORY_DEFAULT);
        status_update_intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(status_update_intent);
    }
    /**
     * Generic failure with an empty EXTRA_FILE and no message extra.
     */
    void broadcastError() {
        Intent error_intent = new Intent();
        error_intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(error_intent);
    }
    /**
     * Used when a deletion fails, with the localized message and the key it concerns.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent error_intent = new Intent();
        error_intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        error_intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(error_intent);
    }
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder is returned for each bind call and wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Returning true asks the system to call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Creates the notification channel where it is needed, makes sure a usable map with the status
     * listener exists, and registers the four receivers. Each receiver is registered only if not
     * already present, and registering the saver and loader receivers also resets their in-flight
     * file names to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; earlier versions use the builder's settings
        // alone.
        if (Build.VERSION.SDK_INT >= 26) {
            // Generic name for the notification channel
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            // Secret visibility hides the notification on the lock screen, and the low importance
            // keeps it from making a sound.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create a new cache if there is none or only the empty placeholder
        if (this.currentCache == null) {
            // The AudioCacheMap.EMPTY placeholder is never used as the live map, because edits and
            // listeners must go to a map owned by this service.
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        else if (this.currentCache == AudioCacheMap.EMPTY)
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // statusListener is attached here because it was still null when the currentCache field
        // initializer ran.
        this.currentCache.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braraZo.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.braraZo.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.braraZo.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.braraZo.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.braraZo.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braraZo.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.braraZo.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.braraZo.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset from null to empty so the string checks in the receivers and
                // onStartCommand treat it as no save running.
                savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braraZo.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.braraZo.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.braraZo.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.braraZo.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braraZo.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.braraZo.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.braraZo.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Unregisters the receivers first, so no late result changes state during shutdown. Unsaved
     * changes are then handed to the saver while currentCache is still set, because startSaver
     * does nothing for a null map. Finally the listeners are detached and the cache is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save all changes into the cache in the background
        saveCacheIfChanged();
        // The map may remain in the static registry, so its listeners are removed to keep it from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, every wrapper method returns its default and download() returns false.
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Count of downloads that still hold the foreground notification; raised in
     * showForegroundNotification and lowered in finishDownload.
     */
    private int activeDownloads;
    /**
     * Receives every status change after the broadcast, when set; it is null unless assigned.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Dispatches on the intent's action. A save or load without a filename uses currentFilename.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // If both names are empty, saveCache and loadCache receive an empty name and return
            // without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean save = true;
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, a request made when no change is newer than the last save
            // is skipped.
            if (onlyIfChanged && !this.hasUnsavedChanges())
                save = false;
            if (save) {
                saveCache(filename);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            // The fallback to currentFilename works the same way as in the save branch.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // A load asked for while a save runs waits for the save to end
            if (savingFilename != null && savingFilename.length() > 0)
                pendingFilename = filename;
            else
                loadCache(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean allowOverwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent audioReadyIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // The return value is not used; failures show up only as missing DOWNLOADING
            // broadcasts.
            download(uri, allowOverwrite, autoplay, audioReadyIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCache(filename);
        }
        // Returned for every action, including the branches that do nothing.
        return START_NOT_STICKY;
    }
    /**
     * Returns the text after the last "/". Backslashes are tried only when there is no slash. For
     * example, "/data/x/a.mp3" gives "a.mp3", "C:\d\b.mp3" gives "b.mp3", a name with no separator
     * is returned unchanged, and null gives an empty string.
     */
    private static String fileNameOf(String filename) {
        if (filename == null)
            return "";
        String separator = "/";
        int endIndex = filename.lastIndexOf(separator);
        if (endIndex < 0) {
            separator = "\\";
            endIndex = filename.lastIndexOf(separator);
        }
        // Adding the separator's length skips the separator itself; both separators are one
        // character long.
        if (endIndex >= 0)
            filename = filename.substring(endIndex + separator.length());
        return filename;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts AudioCacheLoader for filename and records it as the load in progress. It ignores an
     * empty name and a repeat of the load already running, and clears pendingFilename when it
     * names the same file.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        // This early return is what keeps switchCache's own loadCache call from starting a second
        // load while the loader receiver is still handling LOADED.
        if (filename.equals(this.loadingFilename))
            return;
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra(EXTRA_FILENAME, filename);
        this.loadingFilename = filename;
        // Started as an ordinary service rather than a foreground one, unlike the saver and
        // updater.
        this.startService(loader);
        // A pending load of this file is no longer needed
        if (filename.equals(this.pendingFilename))
            this.pendingFilename = "";
    }
    /**
     * Broadcasts this service sends through the local broadcast manager for the rest of the app.
     */
    public final static String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.braraZo.myapp.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_ACTION_DELETED = "com.braraZo.myapp.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_ACTION_DOWNLOADED =  "com.braraZo.myapp.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ACTION_DOWNLOADING = "com.braraZo.myapp.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_ACTION_ERROR = "com.braraZo.myapp.AudioCache.broadcast.ERROR";
    // These commands can be broadcast by this service but are never received by it
    public final static String BROADCAST_ACTION_CANCELLED =  "com.braraZo.myapp.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ACTION_LOADED =  "com.braraZo.myapp.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ACTION_SAVED =  "com.braraZo.myapp.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_ACTION_STATUS_CHANGE = "com.braraZo.myapp.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM match branches that do nothing.
     */
    public final static String ACTION_START = "com.braraZo.myapp.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.braraZo.myapp.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.braraZo.myapp.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.braraZo.myapp.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.braraZo.myapp.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.braraZo.myapp.AudioCache.action.DELETE";
    /**
     * Extra keys shared by the service's commands, its broadcasts and the helper services it
     * starts.
     */
    public final static String EXTRA_AUTOPLAY = "com.braraZo.myapp.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.braraZo.myapp.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_ERROR_MESSAGE = "com.braraZo.myapp.extra.ERROR_MESSAGE";
    /**
     * Names a cache file in load, save, loaded, saved and cancelled intents.
     */
    public final static String EXTRA_FILENAME = "com.braraZo.myapp.extra.FILENAME";
    public final static String EXTRA_FILE = "com.braraZo.myapp.extra.FILE";
    /**
     * Carries the download source URI, which also serves as the item key in the cache map.
     */
    public final static String EXTRA_FROM_URI = "com.braraZo.myapp.extra.FROM_URI";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.braraZo.myapp.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.braraZo.myapp.extra.OVERWRITE";
    public final static String EXTRA_STATUS = "com.braraZo.myapp.extra.STATUS";
    public final static String EXTRA_TO_PATH = "com.braraZo.myapp.extra.TO_PATH";
}
