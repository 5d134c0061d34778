/*
 * Tests three background lookups, StreamInfoFetcher, AssetInfoFetcher and RemoteInfoFetcher, which
 * are run as AsyncTasks. Their background work runs on a single-thread executor, and their results
 * run on the idled main looper. Each test queues tasks and calls finishTasks to wait for them and
 * deliver their results. It then reads reports, where both listeners append what they receive in
 * order. Local HTTP and stream servers supply the network answers, and stopServers shuts them down
 * after each test.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * With one thread, tasks run one after another in execute order, so their reports keep that
     * order.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /** What the listeners were told, in order. */
    private final List<Object> reports = new ArrayList<>();
    private final StreamInfoFetcher.LookupListener lookupListener = new StreamInfoFetcher.LookupListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            reports.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // An error is recorded as the URL, a space and the code, for example a refused lookup
            // as the URL followed by " -2".
            reports.add(url + " " + code);
        }
    };
    private final InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onInfoLoaded(TrackInfo info) {
            reports.add(info);
        }
    };
    /**
     * Only the stream tests set this, so stopServers checks it for null.
     */
    private StreamServer streamServer;
    private final List<HttpServer> otherServers = new ArrayList<>();

    @Before
    public void runTasksOnOwnThread() {
        // Sends every AsyncTask's background work to this executor, so finishTasks can wait for
        // exactly these tasks.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServers() {
        if (streamServer != null)
            streamServer.stop();
        for (HttpServer server : otherServers)
            server.stop(0);
    }

    /** Waits for the tasks' background work, then runs what they posted to the main thread. */
    private void finishTasks() throws InterruptedException {
        // shutdown lets queued tasks finish but accepts no new ones, so finishTasks works once per
        // test. The test fails if the work takes longer than 20 seconds.
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        // Task results are posted to the main looper, so the listeners are called only when it
        // runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamLookupReturnsTheServersStatusAndListeners() throws Exception {
        // Port 0 picks a free port, which getPort reads back.
        streamServer = new StreamServer(0);
        String stream = "http://localhost:" + streamServer.getPort() + "/";
        HttpURLConnection listening = (HttpURLConnection) new URL(stream).openConnection();
        try (InputStream audio = listening.getInputStream()) {
            // Reading one byte keeps a listener connected while the status is fetched, which is
            // why every listener count below is 1.
            audio.read();
            new StreamInfoFetcher(lookupListener).execute(stream);
            finishTasks();
        }
        assertEquals(1, reports.size());
        ShoutcastInfo info = (ShoutcastInfo) reports.get(0);
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(1, info.uniqueListeners);
        // 32 and 128 are the maximum listeners and the bitrate that this StreamServer reports.
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("440 Hz tone", info.getSongTitle());
    }

    @Test
    public void assetLookupReturnsTheFilesTags() throws Exception {
        File file = File.createTempFile("track", ".wav");
        // The file holds 64 zero bytes. The shadowed retriever answers with the tags registered
        // for this source, not with anything read from the bytes.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The source is keyed by the asset's descriptor with offset 0 and length 64, so the tags
        // registered below belong to this asset.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");

        new AssetInfoFetcher(infoCallback).execute(asset);
        finishTasks();

        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Title", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertEquals("Genre", info.genre);
    }

    @Test
    public void remoteLookupReturnsTheFilesTagsOrNullWhenUnreadable() throws Exception {
        String url = "http://localhost/track.mp3";
        // Only the artist is registered for this URL, so the album and the other tags come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Reading this URL throws, and the fetcher hands the callback null in place of a
        // TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost/gone.mp3"),
                new IllegalArgumentException());

        new RemoteInfoFetcher(infoCallback).execute(url);
        new RemoteInfoFetcher(infoCallback).execute("http://localhost/gone.mp3");
        finishTasks();

        // The first result is the readable URL's, because the single worker runs the tasks in
        // execute order.
        assertEquals("Artist", ((TrackInfo) reports.get(0)).artist);
        assertNull(((TrackInfo) reports.get(0)).album);
        assertNull(reports.get(1));
    }

    /** Starts a web server that answers every request with the code and page; returns its URL. */
    private String serve(int code, String page) throws Exception {
        // Port 0 picks a free port, and each server is kept in otherServers so that stopServers
        // shuts it down.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        otherServers.add(server);
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void failedLookupIsReportedWithItsCodeThenAsNoInfo() throws Exception {
        String notStatusPage = serve(200, "<html><body>Welcome</body></html>");
        String noStatusPage = serve(404, "<html><body>Not found</body></html>");
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://localhost:" + closedPort + "/";

        new StreamInfoFetcher(lookupListener).execute(notStatusPage);
        new StreamInfoFetcher(lookupListener).execute(noStatusPage);
        new StreamInfoFetcher(lookupListener).execute(refused);
        finishTasks();

        // Each failure gives two reports: onError with the URL and a code, then onResult with the
        // shared ShoutcastInfo.none(). A 200 page that is not a status page gives -1, a 404 gives
        // -3, and a refused connection gives -2.
        assertEquals(notStatusPage + " -1", reports.get(0));
        assertSame(ShoutcastInfo.none(), reports.get(1));
        assertEquals(noStatusPage + " -3", reports.get(2));
        assertSame(ShoutcastInfo.none(), reports.get(3));
        assertEquals(refused + " -2", reports.get(4));
        assertSame(ShoutcastInfo.none(), reports.get(5));
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        streamServer = new StreamServer(0);
        StreamInfoFetcher task = new StreamInfoFetcher(lookupListener);
        task.execute("http://localhost:" + streamServer.getPort() + "/");
        // Cancelled right after execute with interruption allowed. The test expects neither
        // onResult nor onError afterwards.
        task.cancel(true);
        finishTasks();
        assertTrue(reports.isEmpty());
    }
}
