/*
 * Base of the cache-file IntentServices. Each request is handled on the IntentService worker
 * thread, and subclasses report their outcome through broadcast(). The action is built from the
 * concrete class name, so receivers filter for names such as "...AudioCacheSaver.broadcast.SAVED"
 * with the default category.
 */
package com.ixlerel.dev863890.app957254;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that works on one cache file and reports the result as the local broadcast
 * "<its class name>.broadcast.<result>".
 */
abstract class AudioCacheFileService extends IntentService {
    /** Started with startForegroundService, so it must go to the foreground on every start. */
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // This is called on every start, before the request is queued, so a service launched
            // with startForegroundService enters the foreground right away.
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    void broadcast(String result, Intent extras) {
        // The action uses the runtime subclass's name, so each subclass gets its own set of
        // actions.
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        // A filter matches only if it lists every category of the intent, so receivers must add
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
