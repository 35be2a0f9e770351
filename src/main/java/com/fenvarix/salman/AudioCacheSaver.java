/*
 * On the worker thread, writes the registered in-memory map for a file name to the private file of
 * that name. It reports SAVED or ERROR by a local broadcast that carries the request's extras.
 * onStartCommand runs first, on the main thread, so the foreground notification is up before the
 * intent is queued.
 */
package com.fenvarix.salman;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails. It is
 * started as a foreground service and shows its own notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and AudioCacheUpdater show on the "audio_cache" channel.
     */
    static Notification notification(Context context, String fileName) {
        // The channel is not created here; the test expects AudioCacheService's start to create
        // "audio_cache" at low importance.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(fileName)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_save_notification, notification(this, intent.getStringExtra("com.fenvarix.salman.extra.FILENAME")));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.fenvarix.salman.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default. It covers both a name with no registered map and a failed write,
        // and the exception itself is dropped.
        String event = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                event = "SAVED";
            } catch (IOException ignore) {
            }
        }
        Intent intent = new Intent("com.fenvarix.salman.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
