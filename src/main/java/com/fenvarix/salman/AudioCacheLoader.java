/*
 * Runs on the IntentService worker thread. It reads the named private cache file into a fresh map
 * sized by AudioCacheService.getDefaultCacheSize() and registers that map only when the read
 * succeeds. It always ends with one local broadcast whose action suffix gives the outcome.
 */
package com.fenvarix.salman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.putCacheMap) and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.fenvarix.salman.extra.FILENAME");
        // There is no delete listener, so entries evicted while loading past the size limit still
        // lose their files, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String event;
        try {
            map.load(getFileStreamPath(fileName));
            AudioCacheService.putCacheMap(fileName, map);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent intent = new Intent("com.fenvarix.salman.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is only a default: putExtras(request) runs after it, so a request that carries
        // MERGE_AND_DELETE true keeps true.
        intent.putExtra("com.fenvarix.salman.extra.MERGE_AND_DELETE", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
