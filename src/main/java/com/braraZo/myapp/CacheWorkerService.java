package com.braraZo.myapp;

import android.app.IntentService;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * What the cache's worker services share: they broadcast their results locally, each result
 * carrying the request's extras back, and they end their work once stopped.
 */
abstract class CacheWorkerService extends IntentService {
    // id of the notification of a worker started with startForegroundService
    private static final int NOTIFICATION_ID = 2;

    // set when the service is stopped, so work in progress ends
    protected volatile boolean cancelled;
    protected LocalBroadcastManager broadcaster;
    // a worker that AudioCacheService starts with startForegroundService
    private final boolean foreground;

    /**
     * foreground must be true for a worker started with startForegroundService.
     */
    CacheWorkerService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Results stay inside this process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy. onHandleIntent may still be running on the worker thread,
        // and this flag is how it learns to stop.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        if (foreground) {
            // Called on every start, not just the first. The same id keeps it to one notification.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected Intent newBroadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so receivers can tell which request a result belongs
        // to.
        intent.putExtras(request);
        return intent;
    }

    protected void broadcast(Intent request, String action) {
        broadcaster.sendBroadcast(newBroadcast(request, action));
    }
}
