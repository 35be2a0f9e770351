/*
 * Runs an Android service that keeps one in-use AudioCacheMap of audio items for the cache file
 * named by currentFile, plus a static table of maps by file name that is public through
 * getCacheMap and putCacheMap. Loading, saving, downloading and recording downloads for other
 * cache files are done by AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater.
 * These are started by intent and report back through local broadcasts caught by the four inner
 * receivers. The receivers update the in-use map and the fields loadingFile, savingFile,
 * pendingDownloads and activeDownloads, then re-announce each result as an AudioCache broadcast.
 * Status changes stamp lastChangeTime, and the map is written again only when that time is newer
 * than the last save; this is checked when the last active download ends and in onDestroy.
 */
package com.fenvarix.salman;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service either by intents handled in onStartCommand or by binding and calling
 * the public AudioCacheManager methods, and both routes work on the same in-use map held in cache;
 * every method relies on onCreate having created the broadcast manager, the notification channel
 * and the receivers.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Static, so it outlives any one service instance and is shared by all of them; created lazily
     * by putCacheMap and keyed by cache file name, so getCacheMap returns null until the first
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads that still hold the foreground notification; raised in
     * showForegroundNotification, lowered by each finish event and clamped so it never stays below
     * zero.
     */
    private int activeDownloads;

    /**
     * Capacity passed to every AudioCacheMap this service creates, in the field initializer, in
     * onCreate and in setCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Called once for each download handed to FileDownloader; each call counts one more active
     * download. The count goes back down on DOWNLOADED, CANCELLED or ERROR, and when it reaches
     * zero the notification is removed and unsaved changes are written.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // Uses the same id as the PROGRESS handler's notify call, so progress updates replace this
        // notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null cache removes the entry, which also keeps null
     * values out of the ConcurrentHashMap, since it rejects them.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Set in onCreate; every outgoing AudioCache broadcast and every receiver registration goes
     * through it, so these events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file that the in-use map belongs to; empty until setCurrentFile runs, and
     * sent with each download so FileDownloader events can be matched back to it.
     */
    String currentFile = "";
    /**
     * File the loader was last started for; startLoader drops a second request for the same name
     * until a LOADED, CANCELLED or error result clears it.
     */
    private String loadingFile;
    /**
     * File the saver is writing; only results carrying this name are acted on, and startSaver
     * refuses to start a second save of the same name while it is set.
     */
    private String savingFile;
    /**
     * A load waiting for the current save to end; a non-empty value is passed to startLoader by
     * the saver receiver once that save finishes, however it ends.
     */
    private String pendingFile = "";

    /**
     * Taken from savingTime when a save succeeds, so it marks when the saved copy was taken, not
     * when writing ended.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change, by a load and by a merge; hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Recorded when the saver is started and copied into lastSaveTime only on SAVED.
     */
    private long savingTime;

    /**
     * Reads the flag written by markNotFound from the private "AudioCacheService" preferences; an
     * empty name returns false without reading them.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * A save is started only for a non-empty name, a non-null map and a name that is not already
     * being saved. Example: a save of "a" is running and a save of "b" starts; savingFile becomes
     * "b", so the later SAVED for "a" no longer matches and the receiver ignores it.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered first to let the
            // saver fetch it by that name.
            putCacheMap(fileName, cache);
            saverIntent.putExtra("com.fenvarix.salman.extra.FILENAME", fileName);
            savingFile = fileName;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Handles the three outcomes of AudioCacheSaver. Each applies only to the file in savingFile,
     * clears it, re-announces the outcome as an AudioCache broadcast and then starts any load that
     * was waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvarix.salman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                // A result for any other name belongs to a save that was overtaken by a later
                // startSaver call and is dropped.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or error
                    // hasChanges stays true and the next saveIfChanged tries again. It takes the
                    // time the saver was started, so a change made while it wrote stays unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(fileName);
                    // Cleared before the pending load starts, so a new save of the same file is no
                    // longer blocked.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.fenvarix.salman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.fenvarix.salman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Writes the in-use map under currentFile; startSaver drops the call while currentFile is
     * still empty, so nothing is saved before a file is chosen.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED for currentFile makes the loaded map the
     * in-use one; a LOADED with MERGE_AND_DELETE folds another file's map into the in-use map and
     * removes that file; CANCELLED and the error results only report failure for the file in
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvarix.salman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenvarix.salman.extra.MERGE_AND_DELETE", false);
                    // When loading to merge and delete, the file in use is left alone.
                    if (mergeAndDelete) {
                        if (!loadedFileName.equals(currentFile)) {

                            boolean needReload = false;
                            // The map registered under the loaded name; if none is registered,
                            // nothing is merged, nothing is deleted and no LOADED is sent.
                            AudioCacheMap oldCache = getCacheMap(loadedFileName);
                            if (oldCache != null) {
                                // Set the callbacks for the new cache map
                                // from the values used by the current cache map
                                oldCache.deleteListener = deleteListener;
                                oldCache.statusListener = cacheListener;

                                // Merge in current values if they exist
                                if (oldCache != cache && cache != null) {
                                    // The in-use values go into the loaded map, so after the swap
                                    // below nothing held by the in-use map is dropped from the
                                    // merged result.
                                    oldCache.merge(cache);
                                }

                                // Use the value we loaded, which now contains
                                // the old values of the current cache map
                                cache = oldCache;

                                // Store the merged map under the current file
                                putCacheMap(currentFile, cache);

                                // Delete the loaded file now that merge has completed.
                                File loadedFile = getFileStreamPath(loadedFileName);
                                // The delete runs asynchronously through FileDeleter and its
                                // result is not used; the not-found flag below is written without
                                // waiting for it.
                                if (loadedFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    }).execute(loadedFile.getAbsolutePath());
                                }

                                // After this, isNotFound reports the merged file as gone even if
                                // the asynchronous delete has not finished yet.
                                markNotFound(AudioCacheService.this, loadedFileName);

                                // Clean up the loaded cache map to take it out of the static map
                                if (loadedFileName.length() > 0 && cacheMaps != null) {
                                    // Only the currentFile entry should point at the merged map,
                                    // so the loaded name is taken out of the static table.
                                    cacheMaps.remove(loadedFileName);
                                }
                                needReload = true;
                            }

                            // Moving lastChangeTime makes hasChanges true, so the next
                            // saveIfChanged writes the merged map under currentFile; the LOADED
                            // broadcast names the merged file, not currentFile.
                            if (needReload) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadedFileName);
                            }
                        }

                    } else if (loadedFileName.equals(currentFile)) {

                        // For this case, treat it as an initial load. Set the cache
                        // map and broadcast that the current file was loaded.
                        setCurrentFile(loadedFileName, true);

                        // The request is met now, so the saver receiver must not load this file a
                        // second time.
                        if (loadedFileName.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // A fresh load also counts as a change, so the next saveIfChanged writes
                        // the file back even if no item changed afterwards.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);

                        // Clearing this lets a later LOAD_CACHE of the same file start the loader
                        // again.
                        loadingFile = "";
                    }
                }
            } else if ("com.fenvarix.salman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                // A cancel for a file other than the one being loaded is ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.fenvarix.salman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvarix.salman.extra.MERGE_AND_DELETE", false);
                // For a plain load a missing file is reported as a generic error; for a merge it
                // is only recorded in the preferences, and no broadcast is sent.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, fileName);
                }
            } else if ("com.fenvarix.salman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvarix.salman.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped without a broadcast, and the in-use map
                // stays as it was.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the name; apply updates the in-memory preferences
     * at once and writes to disk later, so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Each is non-null exactly while it is registered; onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused for the foreground notification and for every progress update, so
     * settings such as the last progress stay on it until a later call overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Handles results of AudioCacheUpdater, which records a finished download in a cache file that
     * is not the current one. Only keys still in pendingDownloads release a slot of
     * activeDownloads; other keys at most produce a DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvarix.salman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenvarix.salman.extra.PATH");
                    // The updater intent was built from the downloader's extras, so AUTOPLAY and
                    // AUTOPLAY_INTENT arrive here unchanged; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.fenvarix.salman.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenvarix.salman.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // The key is removed before the count drops, and the set is dropped once
                    // empty, so pendingDownloads is null whenever nothing is pending.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two active downloads the first finish leaves 1 and the
                        // notification stays; the second reaches 0, saves any changes and removes
                        // the notification; a stray extra finish stays clamped at 0.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The download was already counted down in FileDownloaderReceiver, which
                        // removed the key from pendingDownloads, so only the broadcast is sent
                        // here.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenvarix.salman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater change no map entry and send no broadcast;
                // they only release the download slot of a pending key.
                String key = intent.getStringExtra("com.fenvarix.salman.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvarix.salman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event applies if the download was started for currentFile
     * or if its key is already in the in-use map; CANCELLED and ERROR also apply to a pending key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Name of the cache file the download was started for; it is compared with currentFile
            // to see whether the event belongs to the in-use map.
            String cacheFileName = intent.getStringExtra("com.fenvarix.salman.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFile);
            if ("com.fenvarix.salman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI");
                // An event applies if it was started for currentFile or if its key is already in
                // the in-use map; onDestroy unregisters this receiver before it sets cache to
                // null.
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    String path = intent.getStringExtra("com.fenvarix.salman.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.State.DOWNLOADING);
                    // The key may already be in the set from startDownload; the set keeps one
                    // copy, so this changes nothing in that case.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.fenvarix.salman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean hasDownloadFinished = false;
                    // This updates the in-use map when the download belongs to it; the updater
                    // branch below can also run for the same event when the download was started
                    // for another file.
                    if (isCurrentFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.fenvarix.salman.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.fenvarix.salman.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenvarix.salman.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Computed before the key is removed, because once it is removed
                        // isPendingDownload returns false; a key that is only in the map and not
                        // pending does not lower the count.
                        hasDownloadFinished = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (hasDownloadFinished) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is written into that file by
                    // AudioCacheUpdater. Because the key was already removed from pendingDownloads
                    // above, the updater's later SAVED for the same key takes its non-pending
                    // branch and does not lower the count a second time.
                    if (!isCurrentFile) {
                        // Record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.fenvarix.salman.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()
                                ) {
                            Intent updaterIntent = new Intent("com.fenvarix.salman.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the three fields the updater needs are set
                            // explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.fenvarix.salman.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.fenvarix.salman.extra.KEY", key);
                            updaterIntent.putExtra("com.fenvarix.salman.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.fenvarix.salman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI");
                // Progress only updates the notification; it is not stored in the map and not
                // rebroadcast.
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.fenvarix.salman.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenvarix.salman.extra.TOTAL_BYTES", 0);
                    String title = intent.getStringExtra("com.fenvarix.salman.extra.TO_PATH");
                    if (title != null) {
                        // Shows only the last path segment, split on '/' or otherwise on '\\'.
                        // Example: "/data/cache/track.mp3" becomes "track.mp3"; a path with
                        // neither separator is shown whole.
                        int lastSlash = title.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = title.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            title = title.substring(lastSlash + 1);
                        }
                    } else {
                        title = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting with the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fenvarix.salman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI");
                // A pending download begun for another cache file still finishes here, but its
                // status is set only in an in-use map that holds it.
                boolean inUseMap = isCurrentFile || cache.contains(key);
                // A key that is neither in the in-use map nor pending belongs to nothing this
                // service tracks and is ignored.
                if (key != null && key.length() > 0 && (inUseMap || isPendingDownload(key))) {
                    if (inUseMap) {
                        cache.setStatus(key, CacheItem.State.CANCELLED);
                    }
                    // A key that is in the in-use map but was neither started for currentFile nor
                    // pending gets its status set but does not lower activeDownloads.
                    boolean hasDownloadFinished = isCurrentFile ||
                            isPendingDownload(key);
                    if (hasDownloadFinished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvarix.salman.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI");
                boolean inUseMap = isCurrentFile || cache.contains(key);
                if (key != null && key.length() > 0 && (inUseMap || isPendingDownload(key))) {
                    if (inUseMap) {
                        cache.setStatus(key, CacheItem.State.ERROR);
                    }
                    String errorMessage = intent.getStringExtra("com.fenvarix.salman.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is forwarded under ERROR_MESSAGE. Otherwise the
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenvarix.salman.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenvarix.salman.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean hasDownloadFinished = isCurrentFile ||
                            isPendingDownload(key);
                    if (hasDownloadFinished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when startDownload finds the item cached and its file on disk, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FROM_URI", from);
        intent.putExtra("com.fenvarix.salman.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the key and the lazily created set.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Keys of downloads started or reported as running; set back to null whenever it becomes
     * empty, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FROM_URI", key);
        intent.putExtra("com.fenvarix.salman.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional second listener; cacheListener forwards every status change to it after
     * broadcasting, and passing null to setStatusListener stops the forwarding.
     */
    private AudioCacheManager.StatusListener externalListener;

    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * This and the item accessors below do nothing, or return a default, once onDestroy has set
     * cache to null.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatusAt(String key, int resId, CacheItem.State state) {
        if (cache != null) {
            cache.setStatusAt(key, resId, state);
        }
    }

    public final void setItemStatus(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public final boolean containsItem(String key) {
        boolean hasItem = false;
        if (cache != null) {
            hasItem = cache.contains(key);
        }
        return hasItem;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when there is no in-use map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemCached(String key) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    public final String getItemPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    public final String getItemFileName(String key) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(key);
        }
        return fileName;
    }

    /**
     * Reports the outcome of a delete done by the map; failure is sent as an ERROR carrying the
     * key and a message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // This is the in-use map of cached files
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * cacheListener is declared after cache, so it is still null while cache's field initializer
     * runs; onCreate and setCurrentFile attach it instead. Every change stamps lastChangeTime,
     * which makes hasChanges true until the next successful save.
     */
    private AudioCacheManager.StatusListener cacheListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, newState);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newState);
            }
        }
    };

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FROM_URI", key);
        intent.putExtra("com.fenvarix.salman.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out by its enum name and the item key under FILE.
     */
    final void broadcastStatus(String key, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.STATUS", state.name());
        intent.putExtra("com.fenvarix.salman.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FROM_URI", key);
        intent.putExtra("com.fenvarix.salman.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.salman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.salman.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.fenvarix.salman.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current file. With no map registered, the in-use map is replaced at once
     * by an empty one and a load is started; mergeIfExists does not apply in that branch. With a
     * map registered, that map becomes the in-use map, optionally after merging the old one into
     * it.
     */
    final void setCurrentFile(String fileName, boolean mergeIfExists) {
        AudioCacheMap newCache = getCacheMap(fileName);
        // Example: switching to "b" the first time registers an empty map and starts the loader;
        // its LOADED then calls here again with true, finds that map, and skips the merge if it is
        // the same object.
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            putCacheMap(fileName, cache);
            // startService returns before the loader runs, so its LOADED broadcast arrives after
            // currentFile has been set below.
            startLoader(fileName);
        } else {
            // Set the callbacks for the new cache map
            // from the values used by the current cache map
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheListener;

            // Merge in current values if they exist
            if (mergeIfExists && cache != null && newCache != cache) {
                // The old in-use values go into the registered map, and the old map object is then
                // no longer used as the in-use map.
                newCache.merge(cache);
            }

            // Use the value we loaded
            cache = newCache;
        }
        // Set last, after the in-use map has been replaced.
        currentFile = fileName;
    }

    /**
     * Drops null, empty and already-loading names; unlike the saver, the loader is started with
     * plain startService.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.fenvarix.salman.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loaderIntent);
            // A direct load covers the waiting request, so it is not repeated after the next save.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Strictly newer: a change stamped at 1600 while a save started at 1500 is running leaves
     * lastSaveTime at 1500 after SAVED, so the change is still unsaved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true when the item is already pending, is already cached on disk, or a download was
     * started; false when the URL is empty, there is no in-use map or Connectivity reports no
     * connection.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a running download starts nothing and does not raise
        // activeDownloads again.
        if (isPendingDownload(url)) {
            return true;
        }
        if (cache != null && url != null && url.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(url)) {
                String path = cache.getPath(url);
                File target = new File(path);
                if (target.exists()) {
                    cache.setStatus(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Without connectivity the method returns false and leaves the item's status
            // unchanged.
            if (Connectivity.isAvailable()) {
                cache.setStatus(url, CacheItem.State.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // The directory is created first so the generated path can be written; the path is
                // stored in the map and then read back from it for the intent.
                String path = cache.generatePath(url);
                cache.setPath(url, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.fenvarix.salman.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.fenvarix.salman.extra.TO_PATH", cache.getPath(url));
                downloaderIntent.putExtra("com.fenvarix.salman.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.fenvarix.salman.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file so FileDownloaderReceiver can tell, if
                // currentFile changes before it ends, which cache file it belongs to.
                downloaderIntent.putExtra("com.fenvarix.salman.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.fenvarix.salman.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.fenvarix.salman.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told OVERWRITE false; the overwrite argument here only
                // decides whether the cached check above is skipped.
                downloaderIntent.putExtra("com.fenvarix.salman.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.fenvarix.salman.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloaderIntent);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises activeDownloads and starts the foreground notification; each download
                // started here is counted once and released by one DOWNLOADED, CANCELLED or ERROR.
                showForegroundNotification(notification);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as startDownload with no overwrite and no autoplay.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Saves the in-use map under fileName, which may differ from currentFile; a null or empty name
     * does nothing.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Returns true whenever the key is cached, even when its stored path is empty and nothing is
     * done; returns false when the key is not cached, the key is empty or Connectivity reports no
     * connection.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            // The delete is also gated on Connectivity.isAvailable, although only a local file is
            // touched.
            if (Connectivity.isAvailable()) {
                if (cache.isCached(key)) {
                    final String filePath = cache.getPath(key);
                    if (filePath != null && filePath.length() > 0) {
                        final File target = new File(filePath);
                        if (target.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // cache is null once the service is destroyed.
                                        if (cache != null) {
                                            cache.setCached(key, false);
                                            cache.setStatus(key, CacheItem.State.READY);
                                        }
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // The file is already gone, so the entry is reset at once without a
                            // DELETED broadcast.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.State.READY);
                        }
                    }
                    // True means the delete was handled or started; an existing file's outcome
                    // arrives later as DELETED or ERROR.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Directory of the in-use map, or an empty string once the map is gone.
     */
    @SuppressWarnings("unused")
    public final String getCurrentPath() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service, through which clients call
        // the AudioCacheManager methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first because the receiver registrations below and every broadcast depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Connectivity.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the builder uses channel id
        // "audio_cache", so the channel must be created before any notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;
        // Each registration sets its action filter and CATEGORY_DEFAULT, matching the category the
        // senders add.
        if (downloaderReceiver == null) {
            IntentFilter downloaded = new IntentFilter("com.fenvarix.salman.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addAction("com.fenvarix.salman.FileDownloader.broadcast.DOWNLOADING");
            downloaded.addAction("com.fenvarix.salman.FileDownloader.broadcast.PROGRESS");
            downloaded.addAction("com.fenvarix.salman.FileDownloader.broadcast.CANCELLED");
            downloaded.addAction("com.fenvarix.salman.FileDownloader.broadcast.ERROR");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaded);
        }
        if (saverReceiver == null) {
            IntentFilter saved = new IntentFilter("com.fenvarix.salman.AudioCacheSaver.broadcast.SAVED");
            saved.addAction("com.fenvarix.salman.AudioCacheSaver.broadcast.CANCELLED");
            saved.addAction("com.fenvarix.salman.AudioCacheSaver.broadcast.ERROR");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saved);
            // Each tracking field is reset when its receiver is registered, so no stale name can
            // block a new save or load.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaded = new IntentFilter("com.fenvarix.salman.AudioCacheLoader.broadcast.LOADED");
            loaded.addAction("com.fenvarix.salman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaded.addAction("com.fenvarix.salman.AudioCacheLoader.broadcast.CANCELLED");
            loaded.addAction("com.fenvarix.salman.AudioCacheLoader.broadcast.ERROR");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaded);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updated = new IntentFilter("com.fenvarix.salman.AudioCacheUpdater.broadcast.SAVED");
            updated.addAction("com.fenvarix.salman.AudioCacheUpdater.broadcast.CANCELLED");
            updated.addAction("com.fenvarix.salman.AudioCacheUpdater.broadcast.ERROR");
            updated.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updated);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unknown action falls through all branches and is ignored.
        String action = intent.getAction();
        if (action.equals("com.fenvarix.salman.AudioCache.action.START")) {
            // Starting the service is all that is needed
        } else if (action.equals("com.fenvarix.salman.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty the name
            // stays empty or null and saveCache does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvarix.salman.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // successful save.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.fenvarix.salman.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.fenvarix.salman.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if (action.equals("com.fenvarix.salman.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.fenvarix.salman.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenvarix.salman.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenvarix.salman.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fenvarix.salman.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.fenvarix.salman.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.fenvarix.salman.extra.FROM_URI"));
        }
        // The system will not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Registered in onCreate for the FileDownloader actions and unregistered first in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public void onDestroy() {
        // Receivers go first so no broadcast can reach the service while its state is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver fetches the map from the static table by name, so it can keep writing after
        // this service is gone.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Maps that were in use before a file switch hold the same listeners.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == cacheListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        // From here the public accessors return their defaults and a pending delete callback skips
        // the map update.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
