/*
 * Writes one finished download into a cache file that may not be the one in use. It prefers the
 * map still registered under that name, so unsaved in-memory changes are written too. Otherwise it
 * reads the file into a fresh map, or starts empty when there is no file. Any other action, or an
 * IOException on load or save, leaves the event at ERROR.
 */
package com.fenvarix.salman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one (action
 * SET_DOWNLOADED): KEY becomes cached at PATH with status DOWNLOADED in the map registered under
 * AUDIO_CACHE_FILENAME, or else in that file read afresh, and the file is written. It broadcasts
 * SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started
 * as a foreground service and shows its own notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent reaches the worker, and reuses the
        // saver's notification with the cache file name as its title.
        startForeground(R.id.audio_update_notification, AudioCacheSaver.notification(this, intent.getStringExtra("com.fenvarix.salman.extra.AUDIO_CACHE_FILENAME")));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.fenvarix.salman.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.fenvarix.salman.extra.KEY");
        String event = "ERROR";
        if ("com.fenvarix.salman.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // A missing file is not an error: the entry is written into a new file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                map.setPath(key, request.getStringExtra("com.fenvarix.salman.extra.PATH"));
                map.setCached(key, true);
                // On a registered map this may notify its status listener; a fresh map has none.
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                map.save(file);
                event = "SAVED";
            } catch (IOException ignore) {
            }
        }
        Intent intent = new Intent("com.fenvarix.salman.AudioCacheUpdater.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
