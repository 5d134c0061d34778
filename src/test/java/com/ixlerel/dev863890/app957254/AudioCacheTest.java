/*
 * Exercises AudioCacheService and its helper services (FileDownloader, saver, loader, updater)
 * against a local HttpServer with fixed responses. Intents started through the app are delivered
 * by runStartedServices to one ServiceController per class, as the system would. Local broadcasts
 * are recorded in arrival order and read back with last, actions and statuses. Downloads run on
 * real threads, so waitFor polls while also running new starts and the main looper. The long.mp3
 * handler stops after 2 MiB until secondHalf is released, which lets tests check progress or
 * cancel mid-download.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.ixlerel.dev863890.app957254.";
    private static final int MIB = 1024 * 1024;
    /**
     * Body served by /song.mp3. It is small enough to arrive in one read, giving one PROGRESS
     * broadcast.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();
    /** 4 MiB: FileDownloader reads it in two 2 MiB buffers; the server holds the second one back. */
    private static final byte[] LONG_SONG = new byte[4 * MIB];
    /**
     * Only intents for these classes are run as services. Any other start is collected in
     * otherStarts.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    /**
     * Released once, by a test or by tearDown, so the long.mp3 handler thread always finishes.
     */
    private final CountDownLatch secondHalf = new CountDownLatch(1);
    /**
     * Holds one controller per service class, created on first use. It is kept in insertion order,
     * so stopServices destroys services in the order they were created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /** Local broadcasts of FileDownloader and AudioCache, and AudioCacheLoader's LOADED, in order. */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Services started that are not the cache's own (the autoplay intent's). */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Incremented for every start, manual or drained, so each onStartCommand gets its own id
     * within a test.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // (byte) i wraps every 256 bytes (256 gives 0, 300 gives 44), so a chunk written at the
        // wrong offset fails assertArrayEquals.
        for (int i = 0; i < LONG_SONG.length; i++) LONG_SONG[i] = (byte) i;
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", ex -> respond(ex, 200, "audio/mpeg", SONG));
        server.createContext("/missing.mp3", ex -> respond(ex, 404, "text/plain", "gone".getBytes()));
        server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/long.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, LONG_SONG.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 2 MiB are flushed so the client sees progress. The rest waits for
                // secondHalf, or for 20 s if it is never released.
                out.write(LONG_SONG, 0, 2 * MIB);
                out.flush();
                // A client that cancels closes the connection, so the write after the wait may
                // throw. The test ignores that.
                secondHalf.await(20, TimeUnit.SECONDS);
                out.write(LONG_SONG, 2 * MIB, 2 * MIB);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        // A cached pool means a long.mp3 request blocked on the latch does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // Adding the default category lets intents that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler blocked on it can end.
        secondHalf.countDown();
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheWithProgressNotificationAndBroadcasts() throws IOException {
        String url = base + "/long.mp3";
        startCache("DOWNLOAD", url);
        // The first PROGRESS comes after the first 2 MiB, while the server is still holding the
        // rest back.
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // At that moment the notification shows 2 MiB of 4 MiB, the length taken from the response
        // header.
        assertEquals(4 * MIB, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2 * MIB, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        secondHalf.countDown();
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

        // Two PROGRESS broadcasts come from the two 2 MiB halves, then DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions("FileDownloader.broadcast."));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        AudioCacheService cache = service(AudioCacheService.class);
        String path = cache.getItemPath(url);
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(cache.getCacheDirPath()), new File(path).getParentFile());
        assertArrayEquals(LONG_SONG, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Once the queue is empty the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentWhenDone() {
        // AudioService is not in CACHE_SERVICES, so the start made through this PendingIntent
        // shows up in otherStarts.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent download = cacheIntent("DOWNLOAD", base + "/song.mp3")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        waitFor(() -> !otherStarts.isEmpty());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueuedOneStillRuns() {
        String url = base + "/long.mp3";
        startCache("DOWNLOAD", url);
        startCache("DOWNLOAD", base + "/song.mp3");
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        AudioCacheService cache = service(AudioCacheService.class);
        // The long download is cancelled mid-way, while song.mp3 waits in the queue behind it.
        cache.cancelDownload(url);
        // Runs whatever services the cancel started before the held half is released.
        runStartedServices();
        secondHalf.countDown();
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

        // The first three broadcasts belong to the cancelled long.mp3. The last three belong to
        // song.mp3, which still ran afterwards.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                actions("FileDownloader.broadcast."));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        // The partly written file is gone after the cancel.
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertEquals(base + "/song.mp3", last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadKeepsItFromRunning() {
        String queued = base + "/song.mp3";
        startCache("DOWNLOAD", base + "/long.mp3");
        startCache("DOWNLOAD", queued);
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        AudioCacheService cache = service(AudioCacheService.class);
        // song.mp3 is cancelled while still queued behind long.mp3.
        cache.cancelDownload(queued);
        runStartedServices();
        secondHalf.countDown();
        waitFor(() -> last("FileDownloader.broadcast.CANCELLED") != null);

        // long.mp3 completes with both halves, and only then is CANCELLED broadcast for the queued
        // song.mp3.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED", "CANCELLED"), actions("FileDownloader.broadcast."));
        // The queued item never reaches DOWNLOADING.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(queued));
        assertFalse(cache.getCacheItem(queued).cached);
        assertFalse(new File(cache.getItemPath(queued)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void serverErrorAndUnacceptableContentTypeAreReportedAsErrors() {
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        startCache("DOWNLOAD", missing);
        startCache("DOWNLOAD", page);
        // Both downloads fail, one after the other in queue order, so the two ERROR broadcasts
        // arrive in that order.
        waitFor(() -> actions("AudioCache.broadcast.").stream().filter("ERROR"::equals).count() == 2);

        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For ERROR broadcasts the FILE extra carries the message rather than a path.
            if (intent.getAction().equals(P + "AudioCache.broadcast.ERROR")) messages.add(intent.getStringExtra(P + "extra.FILE"));
        }
        assertEquals(Arrays.asList("HTTP 404 Not Found", "Unacceptable content-type."), messages);
        AudioCacheService cache = service(AudioCacheService.class);
        for (String url : new String[]{missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "/song.mp3";
        startCache("DOWNLOAD", url);
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        String path = service(AudioCacheService.class).getItemPath(url);

        startCache("DELETE", url);
        // A delete is a separate start with the same URL.
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        CacheItem item = service(AudioCacheService.class).getCacheItem(url);
        assertFalse(item.cached);
        // After a delete the item stays in the map, marked READY and not cached.
        assertEquals(CacheItem.CacheState.READY, item.state);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
        String url = base + "/song.mp3";
        startCache("DOWNLOAD", url);
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        String path = service(AudioCacheService.class).getItemPath(url);

        // deleteCached returns true when the delete is set going. The services are destroyed
        // before it completes, yet DELETED still arrives while waitFor idles the main looper.
        assertTrue(service(AudioCacheService.class).deleteCached(url));
        stopServices();
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void cacheIndexIsSavedToItsFileAndLoadedBack() {
        String url = base + "/song.mp3";
        AudioCacheService cache = service(AudioCacheService.class);
        cache.setCurrentFile("saved_cache.dat");
        cache.setItemFlag(url, true);
        cache.setItemStateValue(url, 1234, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE without a FILENAME extra saves the current file set just above.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        waitFor(() -> last("AudioCache.broadcast.SAVED") != null);
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        // As after a restart of the app: a new service, no map in memory.
        stopServices();
        // Clearing the static map kept for this file name forces the next setCurrentFile to read
        // it from disk.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        cache = service(AudioCacheService.class);
        // A flag set before the load is still there afterwards, so loading merges into the
        // in-memory map instead of replacing it.
        cache.setItemFlag(base + "/other.mp3", true);
        cache.setCurrentFile("saved_cache.dat");
        waitFor(() -> last("AudioCache.broadcast.LOADED") != null);
        assertTrue(cache.hasItemFlag(base + "/other.mp3"));
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The value stored with setItemStateValue comes back after the reload.
        assertEquals(1234, item.value);
    }

    @Test
    public void aChangeMadeWhileASaveIsUnderWayIsSavedByTheNextSave() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService cache = service(AudioCacheService.class);
        AudioCacheSaver saver = service(AudioCacheSaver.class);
        // The same intent object is reused later, and putExtra adds ONLY_IF_CHANGED to it.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "changed_cache.dat");
        cache.onStartCommand(save, 0, ++startId);
        // The saver writes the file; its SAVED reaches the cache only when the main looper runs.
        saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        // The saver writes on its own thread. Polling every 5 ms until it stops itself means the
        // file is written before the state change below.
        do Thread.sleep(5); while (!shadowOf(saver).isStoppedBySelf());
        // This change comes after the snapshot was written but before SAVED is handled on the main
        // looper, so it must count as unsaved.
        cache.setItemState(url, CacheItem.CacheState.PAUSED);
        waitFor(() -> last("AudioCache.broadcast.SAVED") != null);

        // An only-if-changed save writes again because of that change, and the file read back
        // holds PAUSED.
        cache.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, ++startId);
        waitFor(() -> actions("AudioCache.broadcast.").stream().filter("SAVED"::equals).count() == 2);
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.load(app.getFileStreamPath("changed_cache.dat")).getState(url));
    }

    @Test
    public void aLoadOfAFileOtherThanTheCurrentOneCanBeAskedForAgain() throws IOException {
        // A fresh, empty map with the default size is written under a name that never becomes the
        // current file.
        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).save(app.getFileStreamPath("other_cache.dat"));
        AudioCacheService cache = service(AudioCacheService.class);
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "other_cache.dat");
        cache.onStartCommand(load, 0, ++startId);
        waitFor(() -> last("AudioCacheLoader.broadcast.LOADED") != null);
        // Once the first load has reported LOADED, asking for the same file again starts another
        // service instead of being treated as a duplicate.
        cache.onStartCommand(load, 0, ++startId);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void olderIndexFileIsMergedIntoTheCurrentOneAndDeletedOnce() throws IOException {
        String oldUrl = base + "/old.mp3";
        String url = base + "/song.mp3";
        // The older file holds one downloaded, flagged item under a different URL from the current
        // one.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        older.setFlag(oldUrl, true);
        older.setState(oldUrl, CacheItem.CacheState.DOWNLOADED);
        older.save(app.getFileStreamPath("page_cache.dat"));

        AudioCacheService cache = service(AudioCacheService.class);
        cache.setCurrentFile("shared_cache.dat");
        cache.setItemState(url, CacheItem.CacheState.PLAYING);
        cache.loadMergeAndDelete("page_cache.dat");
        // The merge is done once LOADED has arrived and the older file has been deleted.
        waitFor(() -> last("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("page_cache.dat").exists());
        assertEquals("page_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.hasItemFlag(oldUrl));
        // The current map's own entry keeps its PLAYING state through the merge.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(url).state);

        // With the older file gone, a second merge request starts nothing.
        cache.loadMergeAndDelete("page_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String url = base + "/song.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        AudioCacheService cache = service(AudioCacheService.class);
        cache.setCurrentFile("first_cache.dat");
        // The download is queued while first_cache.dat is current.
        cache.download(url, false, true, PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE));
        // Switching files before the download ends must not move its entry.
        cache.setCurrentFile("second_cache.dat");
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null && !otherStarts.isEmpty());

        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // The finished item is not in the now-current map. It is recorded in first_cache.dat
        // together with the path from DOWNLOADED.
        assertFalse(cache.containsItem(url));
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first_cache.dat"));
        assertTrue(first.hasItemFlag(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
        assertEquals(last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"), first.getPath(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void eachStateChangeOfAUrlIsBroadcastOnce() {
        String url = base + "/song.mp3";
        AudioCacheService cache = service(AudioCacheService.class);
        // Setting PLAYING twice yields a single broadcast, so only actual changes are reported.
        cache.setItemState(url, CacheItem.CacheState.PLAYING);
        cache.setItemState(url, CacheItem.CacheState.PLAYING);
        cache.setItemState(url, CacheItem.CacheState.PAUSED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYING", "PAUSED"), statuses(url));
    }

    @Test
    public void aTrackAlreadyInTheCacheIsNotDownloadedAgainNorHeldInTheForeground() {
        String url = base + "/song.mp3";
        startCache("DOWNLOAD", url);
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        AudioCacheService cache = service(AudioCacheService.class);

        // The same URL is asked for again after it has been cached.
        cache.onStartCommand(cacheIntent("DOWNLOAD", url), 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        // No downloader or other service is started for a cached URL, and the item is left READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(last("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemWithItsFile() throws IOException {
        service(AudioCacheService.class);
        List<String> removed = new ArrayList<>();
        // A capacity of 2 and a listener that records each removed key, marked when its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + (deleted ? " deleted" : "")));
        new File(map.getCacheDir()).mkdirs();
        for (String url : new String[]{"http://localhost/a.mp3", "http://localhost/b.mp3"}) {
            String path = map.createPath(url);
            assertTrue(new File(path).createNewFile());
            map.setPath(url, path);
        }
        // Reading a makes b the least recently used of the two.
        map.getItem("http://localhost/a.mp3");
        // Adding a third key goes over the capacity of 2. Only b is dropped, its file deleted, and
        // a's file stays.
        map.setState("http://localhost/c.mp3", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("http://localhost/b.mp3 deleted"), removed);
        assertFalse(map.contains("http://localhost/b.mp3"));
        assertTrue(new File(map.getPath("http://localhost/a.mp3")).exists());
    }

    /**
     * The length is given up front, so the client sees a Content-Length equal to the body size.
     */
    private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * An explicit intent to AudioCacheService, carrying the URL as FROM_URI.
     */
    private Intent cacheIntent(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /** As the screens do: start AudioCacheService with an action and a URL. */
    private void startCache(String action, String url) {
        app.startService(cacheIntent(action, url));
        runStartedServices();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller.get();
    }

    /** Runs, as Android would, the services started so far: one instance per service class. */
    private void runStartedServices() {
        // Drains the queue of starts, including those made by services while this loop runs, since
        // each pass fetches the next one again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = null;
            for (Class<? extends Service> candidate : CACHE_SERVICES) {
                // Services are matched by class name, because the component only holds the name.
                if (candidate.getName().equals(intent.getComponent().getClassName())) type = candidate;
            }
            if (type == null) {
                otherStarts.add(intent);
                continue;
            }
            service(type);
            // Every start goes to the one controller of its class, and controllers are created
            // here if missing.
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void stopServices() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        // Clearing the map makes the next service() call build new instances, as after a restart.
        running.clear();
    }

    /**
     * Polls for up to 20 s. Each pass runs new starts and the main looper, so work posted from
     * download threads moves on before the condition is checked.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure lists every recorded action, with only the package prefix removed.
        fail("timed out; broadcasts: " + actions(""));
    }

    /**
     * Returns the most recent broadcast with exactly that action, or null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) found = intent;
        }
        return found;
    }

    /**
     * The package prefix and the given prefix are removed, so FileDownloader.broadcast. turns a
     * PROGRESS action into PROGRESS.
     */
    private List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith(P + prefix)) actions.add(intent.getAction().substring((P + prefix).length()));
        }
        return actions;
    }

    /**
     * Collects, in arrival order, the STATUS values of STATUS_CHANGE broadcasts whose FILE extra
     * equals the URL.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && url.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }
}
