/*
 * Drives three player screens from the launcher through StartApp, as a user would, and checks
 * their behaviour. Playlist manager jobs are run by hand on the test thread, and the screens'
 * AsyncTask lookups go to one background thread that finishTasks drains. The tests cover the first
 * and later loading of playlists, playback through the bound AudioService, track info built from
 * tags or a live stream, Up navigation, dialog restoration after recreation, and the failure
 * toast. The application, the AudioService and an optional StreamServer are set up per test, and
 * tearDown releases them.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The three screens 1602189672_c54b (Drums), 1602191350_485d (Harps) and 1610291336_493f (Flutes). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AbsentScreensTest {
    /**
     * Package prefix shared by action names, extra keys and the screen class names checked below.
     */
    private static final String P = "com.ixlerel.dev863890.app957254.";

    /**
     * Being a single thread, it runs queued lookups one at a time in order, which is what lets
     * finishTasks wait for all of them with one empty task.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Application app;
    private AudioService audioService;
    private StreamServer streamServer;

    @Before
    public void setUp() {
        // AsyncTasks started by the screens run on background instead of a Robolectric executor,
        // so the tests decide when their results are delivered.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every media source reports a 60000 ms duration and no preparation delay, so a tapped
        // track can reach the playing state at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        // The bound service supplies the play action that aTapPlaysTheTrack compares against, and
        // it receives that play intent directly.
        audioService = StartApp.bind(new Intent(P + "audio.action.START"), AudioService.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        // shutdownNow interrupts lookups still running. The bounded wait keeps them from spilling
        // into the next test.
        background.shutdownNow();
        background.awaitTermination(10, TimeUnit.SECONDS);
        // Clears the file-descriptor transform and the tags that the tag tests registered.
        DataSource.reset();
        // The field is only non-null while a stream test is mid-loop, so a failed assertion there
        // still frees the port.
        if (streamServer != null)
            streamServer.stop();
    }

    /** Opens the screen of that title from the launcher, as a user does, and lets its manager work. */
    private Activity open(String title, List<String> managerJobs) throws Exception {
        Activity launcher = StartApp.launch();
        Activity screen = (Activity) StartApp.tap(launcher, title);
        managerJobs.addAll(runManagers());
        return screen;
    }

    /** Runs the manager jobs the screens started, as the IntentService's worker does; returns their actions. */
    private List<String> runManagers() throws Exception {
        List<String> jobs = new ArrayList<>();
        // onHandleIntent is protected, so it is called by reflection. The job then runs
        // synchronously here instead of on the IntentService's worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (type.endsWith("_PlaylistManager")) {
                // Each intent gets a freshly created manager instance, just as separate starts
                // would.
                handle.invoke(Robolectric.buildService(Class.forName(type).asSubclass(IntentService.class)).create().get(), intent);
                // Idling the main looper runs whatever the job posted back, such as the screen's
                // update, before the next job is taken.
                shadowOf(Looper.getMainLooper()).idle();
                // Only the last dotted segment is kept, so an action a.b.LOAD is recorded as LOAD.
                jobs.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return jobs;
    }

    /** Runs the lookups queued so far, then what they posted to the main thread. */
    private void finishTasks() throws Exception {
        // Three rounds let a lookup post to the main thread, have that queue more background work,
        // and still finish. A deeper chain would need more rounds.
        for (int i = 0; i < 3; i++) {
            // An empty task completes only after everything queued before it on the single thread.
            // The 20 s limit turns a hang into a TimeoutException.
            background.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean shows(Activity screen, String text) {
        return StartApp.find(screen.getWindow().getDecorView(), text) != null;
    }

    /** Long-presses the row of that title and chooses Track info. */
    private void trackInfo(Activity screen, String title) throws Exception {
        View row = StartApp.find(screen.getWindow().getDecorView(), title);
        // The text view found by title is not itself the row. Climbing to the first long-clickable
        // ancestor reaches the view that owns the context menu.
        while (!row.isLongClickable())
            row = (View) row.getParent();
        // The menu is built as a long press would build it, and the row fills it through its
        // context-menu listeners.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        MenuItem entry = null;
        // The entry taken is the last one in group 6. The assertion that follows checks that it
        // really is the Track info entry.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                entry = menu.getItem(i);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), entry.getTitle().toString());
        screen.onContextItemSelected(entry);
        // Idling shows the dialog, and finishTasks then lets the tag or stream lookup fill its
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();
    }

    private static String infoText() {
        // The dialog is the latest one shown anywhere in the app, so it must still be showing to
        // be the one just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.info_text)).getText().toString();
    }

    @Test
    public void eachScreenListsTheTracksItsManagerExpandedAndSavedThenLoadsThemNextTime() throws Exception {
        // Each row holds the launcher title, the class name the screen must have, and a track that
        // appears only after the manager has expanded the playlist.
        String[][] screens = {{"Drums", "Audioplayer_1602189672_c54b50cf5b", "Drum radio"},
                {"Harps", "Audioplayer_1602191350_485d7c723d", "Harp radio"}, {"Flutes", "Audioplayer_1610291336_493f4ea47f", "Flute radio"}};
        for (String[] s : screens) {
            List<String> jobs = new ArrayList<>();
            Activity screen = open(s[0], jobs);
            assertEquals(P + s[1], screen.getClass().getName());
            // (Screens left open by earlier tests may ask their manager too, hence no exact list here.)
            assertEquals("LOAD", jobs.get(0));
            assertTrue(jobs.contains("EXPAND"));
            // On the first open the manager saves the expanded list in the files directory, for
            // example as Audioplayer_1602189672_c54b50cf5b_playlist.json.
            assertTrue(new File(app.getFilesDir(), s[1] + "_playlist.json").exists());
            assertTrue(shows(screen, s[2]));

            jobs.clear();
            screen = open(s[0], jobs);
            // With the saved file present, reopening loads it and does not expand again.
            assertEquals(List.of("LOAD"), jobs);
            assertTrue(shows(screen, s[2]));
        }
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        // The tapped title is the second row of each list, hence the TRACK_INDEX of 1 expected
        // below.
        String[][] screens = {{"Drums", "High drum"}, {"Harps", "High harp"}, {"Flutes", "High flute"}};
        for (String[] s : screens) {
            Activity screen = open(s[0], new ArrayList<>());
            StartApp.tap(screen, s[1]);
            // The tap only starts AudioService. The test delivers that intent to the bound service
            // itself and idles the looper so it reaches Playing.
            Intent play = shadowOf(app).getNextStartedService();
            assertEquals(audioService.getPlayAction(), play.getAction());
            assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
            audioService.onStartCommand(play, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
            assertEquals(s[1], audioService.getCurrentItem().title);
        }
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        // Every file-descriptor source maps to the same key, so all bundled tracks share the four
        // tags registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reed Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Winds");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

        trackInfo(open("Harps", new ArrayList<>()), "Low harp");
        String text = infoText();
        // The dialog text starts with the row's title, followed by Label:\nvalue blocks for each
        // tag found.
        assertTrue(text, text.startsWith("Low harp"));
        assertTrue(text, text.contains("Artist:\nReed Band") && text.contains("Album:\nWinds") && text.contains("Genre:\nFolk"));

        trackInfo(open("Flutes", new ArrayList<>()), "Low flute");
        text = infoText();
        assertTrue(text, text.startsWith("Low flute"));
        assertTrue(text, text.contains("Title:\nMorning") && text.contains("Artist:\nReed Band") && text.contains("Album:\nWinds"));
    }

    @Test
    public void trackInfoShowsAStreamsStatus() throws Exception {
        // Each row holds the screen, its stream row and the port a StreamServer is started on
        // before that screen opens.
        String[][] screens = {{"Harps", "Harp radio", "8008"}, {"Flutes", "Flute radio", "8009"}};
        for (String[] s : screens) {
            streamServer = new StreamServer(Integer.parseInt(s[2]));
            Activity screen = open(s[0], new ArrayList<>());
            trackInfo(screen, s[1]);
            String text = infoText();
            assertTrue(text, text.startsWith(s[1]));
            // The status must include the bitrate line formatted with 128.
            assertTrue(text, text.contains(screen.getString(R.string.metadata_bitrate, 128)));
            // The server is stopped and the field cleared each round, so tearDown does not stop it
            // again and the next screen uses its own port.
            streamServer.stop();
            streamServer = null;
        }
    }

    @Test
    public void upLeadsToTheLauncher() throws Exception {
        for (String title : new String[]{"Drums", "Harps", "Flutes"}) {
            Activity screen = open(title, new ArrayList<>());
            // clickMenuItem returns true only when the screen handled Home. The launcher must then
            // be the next activity started.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void trackInfoShownBeforeARotationIsShownAgain() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only an artist tag is set, so the expected text is the title, a blank line, and the
        // artist block.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reed Band");
        for (String[] s : new String[][]{{"Harps", "Low harp"}, {"Flutes", "Low flute"}}) {
            trackInfo(open(s[0], new ArrayList<>()), s[1]);
            String shown = infoText();
            assertTrue(shown, shown.startsWith(s[1] + "\n\nArtist:\nReed Band"));
            // Rotated twice: the second time the recreated screen keeps what it was given.
            for (int rotation = 0; rotation < 2; rotation++) {
                StartApp.opened.recreate();
                // The recreated screen starts its manager again, and its jobs are run so the
                // screen is ready before the dialog is asked for.
                runManagers();
                // Android shows the managed dialog again on the recreated screen; Robolectric keeps none, so this does.
                Activity screen = StartApp.opened.get();
                // Dialog id 2 is the track info dialog opened above. Its text must equal what was
                // shown before each recreation.
                screen.showDialog(2);
                assertEquals(shown, ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.info_text)).getText().toString());
            }
        }
    }

    @Test
    public void trackInfoWithNothingToLookUpShowsTheFailureToast() throws Exception {
        for (String title : new String[]{"Harps", "Flutes"}) {
            Activity screen = open(title, new ArrayList<>());
            // Toasts from opening are cleared so only the toast from showDialog is checked.
            ShadowToast.reset();
            screen.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // When nothing can be looked up, no dialog is kept under id 3.
            assertNull(shadowOf(screen).getDialogById(3));
        }
    }
}
