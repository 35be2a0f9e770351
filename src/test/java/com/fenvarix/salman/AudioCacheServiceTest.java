/*
 * Robolectric tests of AudioCacheService, driven through its start intents and public methods.
 * Services the code starts are not run on their own, so runNext plays the host: it pulls the next
 * queued start intent of the wanted class and runs that service. Its worker thread then does real
 * file and HTTP work against a local HttpServer. Results are seen through a receiver that records
 * AudioCache broadcasts, while await polls and idles the main looper so posted broadcasts get
 * delivered.
 */
package com.fenvarix.salman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's actions and of all extras, the latter shared with the worker
     * services.
     */
    private static final String ACTION = "com.fenvarix.salman.AudioCache.action.";
    private static final String EXTRA = "com.fenvarix.salman.extra.";

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<? extends Service>> started = new ArrayList<>();
    private HttpServer server;
    /**
     * Collects every recorded broadcast in arrival order; last() searches it from the newest.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only the service's own AudioCache.broadcast actions are recorded, not the workers'
        // broadcasts, so a test sees what the service reports after handling them.
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.fenvarix.salman.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The broadcast manager outlives a test: services and receivers of this one go. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : started) {
            controller.destroy();
        }
        // Runs the work that the destroys above posted to the main looper before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves path from a local HTTP server; returns its URL. */
    private String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. One server is created per test, and each
            // serve call adds a context for its path.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // Creates and starts the service with start id 1, and keeps the controller so tearDown
        // destroys it.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        started.add(controller);
        return controller;
    }

    /** Starts AudioCacheService and binds to it. */
    private AudioCacheService start() {
        AudioCacheService service = run(AudioCacheService.class, new Intent(ACTION + "START")).get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.getService();
    }

    /** Delivers another start intent to the running AudioCacheService. */
    private void send(Intent intent) {
        // started.get(0) is the AudioCacheService from start(), and a start id one past the count
        // keeps ids distinct.
        started.get(0).withIntent(intent).startCommand(0, started.size() + 1);
    }

    /** Does the host's part: runs the next service of that type the code starts, skipping others. */
    private <T extends Service> Intent runNext(Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> {
            // getNextStartedService removes each intent it returns, so services of other types
            // passed over here are never run.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        run(type, next[0]);
        return next[0];
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        // Polls up to 1000 times with 10 ms sleeps, about 10 s in all. Each round idles the main
        // looper, because LocalBroadcastManager delivers on it.
        for (int i = 0; i < 1000 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }

    private Intent last(String event) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // Matching on "." plus the name keeps "LOADED" from matching a DOWNLOADED action.
            if (received.get(i).getAction().endsWith("." + event)) {
                return received.get(i);
            }
        }
        return null;
    }

    private Intent awaitBroadcast(String event) throws InterruptedException {
        await(() -> last(event) != null);
        return last(event);
    }

    private static File writeFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** A cached item whose file exists, in the service's in-use map. */
    private File cachedItem(AudioCacheService service, String key, String name) throws Exception {
        // Three bytes in the app cache dir; the item is marked cached and pointed at the file in
        // the in-use map.
        File file = writeFile(new File(app.getCacheDir(), name));
        service.setItemFlag(key, true);
        service.cache.setPath(key, file.getAbsolutePath());
        return file;
    }

    @Test
    public void startCreatesTheLowImportanceChannel() {
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(app.getString(R.string.audio_manager_notification_channel), channel.getName().toString());
    }

    @Test
    public void statusChangeIsBroadcastAndReachesTheExternalListener() {
        AudioCacheService service = start();
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, state) -> heard.add(key + " " + state));

        // The same status set twice must reach the listener only once.
        service.setItemStatus("http://host/a.mp3", CacheItem.State.QUEUED);
        service.setItemStatus("http://host/a.mp3", CacheItem.State.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("http://host/a.mp3 QUEUED"), heard);
        Intent status = last("STATUS_CHANGE");
        assertEquals("QUEUED", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", status.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void leastRecentlyUsedEntryPastTheSizeIsDroppedWithItsFile() throws Exception {
        AudioCacheService service = start();
        File oldest = cachedItem(service, "http://host/0.mp3", "0.mp3");
        File used = cachedItem(service, "http://host/1.mp3", "1.mp3");
        // Touching key 0 makes key 1 the least recently used.
        service.getCacheItem("http://host/0.mp3");
        // With default size N, keys 2 to N bring the count to N + 1, so exactly one entry is
        // evicted: key 1.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemFlag("http://host/" + i + ".mp3", true);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(used.exists());
        assertTrue(oldest.exists());
        assertFalse(service.containsItem("http://host/1.mp3"));
        assertEquals("http://host/1.mp3", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void deleteRemovesACachedFileAndRefusesAnUncachedUrl() throws Exception {
        AudioCacheService service = start();
        File file = cachedItem(service, "http://host/a.mp3", "a.mp3");

        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"));
        Intent deleted = awaitBroadcast("DELETED");

        assertFalse(file.exists());
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemCached("http://host/a.mp3"));
        assertFalse(service.deleteCachedFile("http://host/never.mp3"));
    }

    @Test
    public void cachedFileIsServedAndNoNetworkRefusesADownload() throws Exception {
        AudioCacheService service = start();
        File file = cachedItem(service, "http://host/a.mp3", "a.mp3");
        // A cached item in ERROR is expected to be served from the cache and reset to READY, with
        // no foreground notification.
        service.setItemStatus("http://host/a.mp3", CacheItem.State.ERROR);

        assertTrue(service.download("http://host/a.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(file.getAbsolutePath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.State.READY, service.getCacheItem("http://host/a.mp3").state);
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With no active network, the download must be refused before any service starts or any
        // notification shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download("http://host/b.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFetchesIntoTheCacheAndRejectsHtml() throws Exception {
        // 100000 bytes need more than one 65536-byte read, and the nonzero last byte catches a
        // truncated or unwritten file.
        byte[] audio = new byte[100000];
        audio[99999] = 7;
        String song = serve("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        String page = serve("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("<p".getBytes());
            exchange.close();
        });
        AudioCacheService service = start();
        // Makes download-test current; after the download the test expects a saver request for
        // that name.
        service.setCurrentFile("download-test", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        send(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Runs the queued FileDownloader; the service is expected to relay its finish as
        // DOWNLOADED.
        runNext(FileDownloader.class);
        Intent downloaded = awaitBroadcast("DOWNLOADED");

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, service.getItemPath(song));
        assertTrue(service.isItemCached(song));
        assertTrue(Arrays.equals(audio, Files.readAllBytes(new File(path).toPath())));
        // The AUTOPLAY_INTENT is expected to be sent once the file is in place.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("download-test", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));

        assertTrue(service.download(page));
        runNext(FileDownloader.class);
        Intent error = awaitBroadcast("ERROR");
        // The HTML page is expected to be rejected by content type, so the downloader's message
        // names text/html and the item ends in ERROR.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(page).state);
    }

    @Test
    public void stoppedDownloadIsCancelledAndItsPartialFileRemoved() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        String url = serve("/slow.mp3", exchange -> {
            // Declares 20 bytes but sends only 10, then blocks until the latch opens, which holds
            // the download mid-copy.
            exchange.sendResponseHeaders(200, 20);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            try {
                stopped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        AudioCacheService service = start();
        service.download(url);
        runNext(FileDownloader.class);
        File partial = new File(service.getItemPath(url));
        // Waits until the first chunk is on disk, so the stop lands during the copy.
        await(() -> partial.length() == 10);

        // The last controller is the FileDownloader, and destroying it sets its stopped flag. The
        // latch then frees the blocked read, after which the loop sees the flag and ends as
        // CANCELLED.
        started.get(started.size() - 1).destroy();
        stopped.countDown();

        await(() -> service.getCacheItem(url).state == CacheItem.State.CANCELLED);
        assertFalse(partial.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesTheRegisteredMapAndFailsForAnUnregisteredName() throws Exception {
        AudioCacheService service = start();
        service.setItemFlag("http://host/a.mp3", true);

        // The first save request is expected to start a saver for save-test.
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-test"));
        Thread.sleep(5);
        service.setItemStatus("http://host/b.mp3", CacheItem.State.QUEUED);
        runNext(AudioCacheSaver.class);
        assertEquals("save-test", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back with a fresh map shows the save reached the app's private file.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("save-test"));
        assertTrue(saved.isCached("http://host/a.mp3"));

        // A change made while the saver ran is still unsaved.
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-test")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runNext(AudioCacheSaver.class);

        // A file that cannot be written gives ERROR.
        assertTrue(app.getFileStreamPath("dir-test").mkdirs());
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "dir-test"));
        runNext(AudioCacheSaver.class);
        awaitBroadcast("ERROR");
    }

    @Test
    public void registryUnregistersANullMapAndIgnoresAnEmptyName() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheService.putCacheMap("registry-test", map);
        // An empty name is expected to be ignored, and a null map to unregister its name.
        AudioCacheService.putCacheMap("", map);
        assertSame(map, AudioCacheService.getCacheMap("registry-test"));
        assertNull(AudioCacheService.getCacheMap(""));
        AudioCacheService.putCacheMap("registry-test", null);
        assertNull(AudioCacheService.getCacheMap("registry-test"));
    }

    @Test
    public void setCurrentFileLoadsASavedFileAndAMissingFileGivesError() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("http://host/a.mp3", true);
        // Written directly before the service starts, so only the loader can bring these entries
        // in.
        map.save(app.getFileStreamPath("load-test"));
        AudioCacheService service = start();

        service.setCurrentFile("load-test", false);
        runNext(AudioCacheLoader.class);

        assertEquals("load-test", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The loaded entries are expected to become the service's in-use map.
        assertTrue(service.isItemCached("http://host/a.mp3"));

        service.setCurrentFile("missing-test", false);
        runNext(AudioCacheLoader.class);
        // The loader reports a missing file as FILE_NOT_FOUND, which the recorder does not listen
        // for; the service is expected to answer with ERROR.
        awaitBroadcast("ERROR");
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheInUseMap() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://host/other.mp3", true);
        File file = app.getFileStreamPath("merge-test");
        other.save(file);
        AudioCacheService service = start();
        service.setItemFlag("http://host/mine.mp3", true);

        // Runs the loader directly with MERGE_AND_DELETE true, which its broadcast keeps because
        // the request's extras are copied last.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge-test").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        awaitBroadcast("LOADED");
        // The merged file is expected to be removed.
        await(() -> !file.exists());

        assertTrue(service.isItemCached("http://host/other.mp3"));
        assertTrue(service.isItemCached("http://host/mine.mp3"));
        // Afterwards the name is expected to count as not found and to have no registered map.
        assertTrue(AudioCacheService.isNotFound(app, "merge-test"));
        assertNull(AudioCacheService.getCacheMap("merge-test"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        String url = serve("/late.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        AudioCacheService service = start();
        service.setCurrentFile("first-test", false);
        assertTrue(service.download(url));
        // Switching files while the download is pending makes it belong to a file that is no
        // longer current.
        service.setCurrentFile("second-test", false);

        runNext(FileDownloader.class);
        // The finished download is expected to go to AudioCacheUpdater, which records it in the
        // first-test file.
        runNext(AudioCacheUpdater.class);
        Intent downloaded = awaitBroadcast("DOWNLOADED");

        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app.getFileStreamPath("first-test"));
        assertTrue(first.isCached(url));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getPath(url));
        // The in-use map, now second-test's, must not get the entry.
        assertFalse(service.containsItem(url));

        // A download that fails after a file switch still ends.
        String gone = serve("/gone.mp3", exchange -> {
            // A 404 with no body, so the downloader reports ERROR without reading anything.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertTrue(service.download(gone));
        service.setCurrentFile("third-test", false);
        runNext(FileDownloader.class);
        awaitBroadcast("ERROR");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.containsItem(gone));
    }
}
