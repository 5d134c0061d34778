/*
 * Checks the playlist manager IntentServices by running their jobs directly and watching the local
 * broadcasts they send. setUp clears the static current playlist and registers a receiver for the
 * five result actions under the manager's prefix. Each job runs by a reflective call to
 * onHandleIntent on a freshly created service. Idling the main looper then lets
 * LocalBroadcastManager deliver the queued broadcasts into the shared received list. Tests inspect
 * the last broadcast's action and extras, the static current playlist, and the status kept in the
 * SharedPreferences named after the prefix. Saved files live in the app's files directory and are
 * written and read through Playlist.PlaylistFileStore.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The LOAD, EXPAND, SAVE and CANCEL jobs, run on the 1602190002 manager (the nine share one path). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the 1602190002 manager; requests append "action." and results append
     * "broadcast.".
     */
    private static final String P = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.";
    /**
     * Extra keys use this one prefix for every manager, unlike actions, which is why the loop over
     * all managers still reads extras with E.
     */
    private static final String E = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.";
    /**
     * File name in the app's files directory used by the tests for the 1602190002 manager.
     */
    private static final String FILE = "Audioplayer_1602190002_981123889a_playlist.json";

    private Application app;
    /**
     * Filled by every receiver that listen registers, in delivery order, so last() gives the
     * newest broadcast from any manager.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static; clearing it keeps one test's loaded or expanded list
        // from satisfying another test's assertions.
        Audioplayer_1602190002_981123889a_PlaylistManager.setCurrentPlaylist(null);
        listen(P);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Matches the five result actions under the given prefix; the default category is added so
        // broadcasts carrying it still match the filter.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are delivered on the main looper, so entries appear here only
                // once run() idles it.
                received.add(intent);
            }
        }, filter);
    }

    /**
     * URIs double as titles and descriptions and every track is typed "remote"; the folder and
     * ALL_TRACKS repeat mode are set so tests can check they survive a save and load.
     */
    private static Playlist playlist(String id, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "remote");
        builder.folder = "folder";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.addTracks(uris, uris, uris, types).build();
    }

    /** Runs an intent's job as the IntentService's worker does, then delivers the broadcasts. */
    private static void run(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected; looked up on IntentService and invoked on the subclass
        // instance, it still dispatches to the manager's override and runs on the test thread, so
        // the job has finished when invoke returns.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        // Delivers the broadcasts the job queued; asserting before this idle would see none.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audioplayer_1602190002_981123889a_PlaylistManager manager() {
        // A new created instance on each call; the cancel tests reuse one instance, because the
        // cancel only affects the instance that received it.
        return Robolectric.buildService(Audioplayer_1602190002_981123889a_PlaylistManager.class).create().get();
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException rather than failing an assertion if nothing has been
        // received.
        return received.get(received.size() - 1);
    }

    /**
     * Builds the LOAD intent by hand instead of with createLoadIntent so that MAX_AGE_MILLISECS
     * can be set.
     */
    private void load(long maxAge) throws Exception {
        Intent intent = new Intent(P + "action.LOAD", null, app, Audioplayer_1602190002_981123889a_PlaylistManager.class);
        intent.putExtra(E + "FILENAME", FILE);
        intent.putExtra(E + "MAX_AGE_MILLISECS", maxAge);
        run(manager(), intent);
    }

    @Test
    public void loadsAFreshSavedPlaylist() throws Exception {
        // Writes the file through the same store class the manager reads with, so the format
        // matches.
        new Playlist.PlaylistFileStore(playlist("list", "http://localhost/a", "http://localhost/b")).save(app, FILE);

        run(manager(), Audioplayer_1602190002_981123889a_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(FILE, last().getStringExtra(E + "FILENAME"));
        assertEquals("list", last().getStringExtra(E + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1602190002_981123889a_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://localhost/b", loaded.getItem(1).uri);
        assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(1).type);
        // Folder and repeat mode are checked to come back from the file as they were saved.
        assertEquals("folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602190002_981123889a_PlaylistManager.getStatus(app));
    }

    @Test
    public void everyManagerLoadsItsSavedPlaylistAndReportsFailures() throws Exception {
        // One id per manager class; each id gives its own action prefix, class name, preference
        // file and file name id + ".json".
        String[] ids = {"1602189672_c54b50cf5b", "1602190002_981123889a", "1602190324_44705ea89e", "1602191220_86b3fc008b",
                "1602191350_485d7c723d", "1602191545_d3e4adbd63", "1602277927_6e644bdcf4", "1606725957_a583dfc5c8", "1610291336_493f4ea47f"};
        for (String id : ids) {
            String prefix = "com.ixlerel.dev863890.app957254.Audioplayer_" + id + ".PlaylistManager.";
            // Receivers from earlier rounds stay registered, but each matches only its own prefix,
            // so last() is this manager's broadcast.
            listen(prefix);
            new Playlist.PlaylistFileStore(playlist(id, "http://localhost/" + id)).save(app, id + ".json");
            Class<? extends IntentService> cls = Class.forName("com.ixlerel.dev863890.app957254.Audioplayer_" + id + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            Intent intent = new Intent(prefix + "action.LOAD", null, app, cls);
            intent.putExtra(E + "FILENAME", id + ".json");
            run(Robolectric.buildService(cls).create().get(), intent);

            // The id is the assertion message, so a failure names the manager it happened on.
            assertEquals(id, prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
            assertEquals(id, last().getStringExtra(E + "PLAYLIST_ID"));
            // The preference file is named by the prefix without its trailing dot and keeps the
            // status under "STATUS" as the enum constant's name.
            assertEquals(PlaylistStatus.FRESH.name(), app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));

            // The store fails an unreadable file without an exception; the status says ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(id + ".json", 0)) {
                out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
            }
            // Reruns the same intent on a new instance, which now reads the overwritten file.
            run(Robolectric.buildService(cls).create().get(), intent);
            assertEquals(id, prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals(id, "ERROR_LOADING", last().getStringExtra(E + "STATUS"));
            assertEquals(id, "ERROR_LOADING", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));

            // An EXPAND after a CANCEL on the same instance ends on the cancel, not an expand error.
            IntentService manager = Robolectric.buildService(cls).create().get();
            // CANCEL goes through onStartCommand rather than run(), and the EXPAND run next on the
            // same instance still sees it.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
            // The EXPAND intent carries no resource ids or file name; the cancel decides the
            // result before those matter.
            run(manager, new Intent(prefix + "action.EXPAND", null, app, cls));
            assertEquals(id, "CANCELLED_EXPANDING", last().getStringExtra(E + "STATUS"));
        }
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistFileStore(playlist("list", "http://localhost/a")).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dates the saved timestamp by two days, 2 × 86,400,000 = 172,800,000 ms, which is
        // past the one-day maximum age passed to load below.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Maximum age of 86,400,000 ms against a file 172,800,000 ms old, so the load reports
        // STALE and leaves the current playlist null.
        load(24 * 60 * 60 * 1000L);

        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(E + "STATUS"));
        assertNull(Audioplayer_1602190002_981123889a_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aMissingFileIsNotLoaded() throws Exception {
        // No file has been saved in this test, so the load ends with NOT_FOUND.
        load(0);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(E + "STATUS"));
    }

    @Test
    public void expandsTheScreensArraysAndSavesThem() throws Exception {
        // The template has no tracks and keeps its id, title, author and folder; EXPAND fills in
        // tracks from the four resource arrays while those fields are kept.
        Playlist template = playlist("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a");
        template.author = "Author";
        Audioplayer_1602190002_981123889a_PlaylistManager.setCurrentPlaylist(template);
        Intent intent = new Intent(P + "action.EXPAND", null, app, Audioplayer_1602190002_981123889a_PlaylistManager.class);
        intent.putExtra(E + "FILES_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_files);
        intent.putExtra(E + "TITLES_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_titles);
        intent.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_descriptions);
        intent.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_types);
        intent.putExtra(E + "FILENAME", FILE);
        // Asks for a save within the same job, which is why two broadcasts follow in order, read
        // by index below rather than with last().
        intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);

        run(manager(), intent);

        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(template.id, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audioplayer_1602190002_981123889a_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602190002_981123889a_track_files);
        assertEquals(files.length, expanded.size());
        assertEquals("Author", expanded.author);
        assertEquals("folder", expanded.folder);
        // SAVED rather than FRESH, because the save is the job's last step.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1602190002_981123889a_PlaylistManager.getStatus(app));

        // Reads the file back with a new store, so the test checks what was written and not only
        // the playlist held in memory.
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(app, FILE);
        assertEquals(files[files.length - 1], store.toPlaylist(app).getUrl(files.length - 1));
        assertEquals("folder", store.toPlaylist(app).folder);
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsAnError() throws Exception {
        Audioplayer_1602190002_981123889a_PlaylistManager.setCurrentPlaylist(playlist("list", "http://localhost/a"));
        Intent intent = new Intent(P + "action.SAVE", null, app, Audioplayer_1602190002_981123889a_PlaylistManager.class);
        intent.putExtra(E + "FILENAME", FILE);
        run(manager(), intent);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(FILE, last().getStringExtra(E + "FILENAME"));

        // The same SAVE job without a FILENAME extra broadcasts ERROR instead of PLAYLIST_SAVED.
        run(manager(), new Intent(P + "action.SAVE", null, app, Audioplayer_1602190002_981123889a_PlaylistManager.class));
        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(E + "STATUS"));
    }

    @Test
    public void aCancelledManagerReportsItsLoadCancelled() throws Exception {
        new Playlist.PlaylistFileStore(playlist("list", "http://localhost/a")).save(app, FILE);
        Audioplayer_1602190002_981123889a_PlaylistManager manager = manager();
        // The cancel marks this instance; the load run on it then reports CANCELLED_LOADING, still
        // names the file, and sets no current playlist.
        manager.onStartCommand(new Intent(P + "action.CANCEL", null, app, Audioplayer_1602190002_981123889a_PlaylistManager.class), 0, 1);

        run(manager, Audioplayer_1602190002_981123889a_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(E + "STATUS"));
        assertEquals(FILE, last().getStringExtra(E + "FILENAME"));
        assertNull(Audioplayer_1602190002_981123889a_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelledStoreReadsNothing() throws Exception {
        new Playlist.PlaylistFileStore(playlist("list", "http://localhost/a")).save(app, FILE);
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        // Setting the state field directly before load makes the store read nothing, so toPlaylist
        // returns null.
        store.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
        store.load(app, FILE);
        assertNull(store.toPlaylist(app));
        assertEquals(true, store.isCancelled());
    }
}
