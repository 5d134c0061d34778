/*
 * Runs the shared player-screen tests against the screen Audioplayer_1602191220_86b3fc008b, whose
 * list can be expanded from a feed. A @Before step opens the screen once with the feed served,
 * lets it expand and save the list, and then stops the servers. Only after that does it register a
 * receiver, so each test sees only the manager broadcasts its own steps cause. The tests compare
 * those broadcast sequences and the rows shown after loading, expanding, refreshing and a screen
 * rotation.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen Audioplayer_1602191220_86b3fc008b ("Tones"): the shared jobs, and its expandable list. Its
 * arrays end in the podcast feed on its port, so its PlaylistManager loads the list, or expands it (the four tracks,
 * then the feed's episodes) and saves it.
 */
public class Audioplayer86b3Test extends PlayerScreenTestBase {
    /**
     * The receiver strips this prefix, so broadcasts holds bare names such as "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = "com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.";

    /** The manager's broadcasts since the test began. */
    private final List<String> broadcasts = new ArrayList<>();

    public Audioplayer86b3Test() {
        super(Audioplayer_1602191220_86b3fc008b.class, "Tones", 8003, 3, 2,
                new String[] {"Low tone", "High tone", "Tone radio", "Remote tone", "Episode 1", "Episode 2"},
                new String[] {"Half a second at 440 Hz", "Half a second at 660 Hz", "A live tone stream", "A tone file to download",
                        "440 Hz tone, part 1", "440 Hz tone, part 2"});
    }

    @Override
    boolean expandable() {
        return true;
    }

    /** A first start, with the feed up, has expanded and saved the list, so each test's start loads it. */
    @Before
    public void firstStartExpandedAndSavedTheList() throws Exception {
        // The feed must be served before setup so that the first start can expand the list.
        serveStream();
        ActivityController<Audioplayer_1602191220_86b3fc008b> first = Robolectric.buildActivity(Audioplayer_1602191220_86b3fc008b.class).setup();
        settle();
        // The first screen is paused and stopped and the looper settled, so its save finishes
        // before the tests start.
        first.pause().stop();
        settle();
        // Servers are stopped here, so a test reaches the feed only if it calls serveStream
        // itself.
        stopServers();
        // The receiver is registered after the first start, so that start's broadcasts are not
        // recorded.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @Test
    public void withoutASavedListTheManagerExpandsTheFeedAndSavesIt() throws Exception {
        // Deleting the saved file makes loading fail, so the manager reports not loaded, then
        // expands and saves.
        app.deleteFile("Audioplayer_1602191220_86b3fc008b_playlist.json");
        serveStream();
        Activity screen = open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Episode 1", text(row(screen, 4), R.id.row_title));
        assertEquals("Episode 2", text(row(screen, 5), R.id.row_title));
        // The episode's URL is built on the stream server's address, so row 5 plays stream +
        // "podcast/2.wav".
        assertEquals(stream + "podcast/2.wav", player.getPlaylist().getUrl(5));
    }

    @Test
    public void theNextStartLoadsTheSavedList() {
        Activity screen = open();
        // The saved list loads and is then saved once more.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Episode 2", text(row(screen, 5), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheBusySpinner() throws Exception {
        Activity screen = open();
        // @Before stopped the servers, so the feed is served again, and the earlier broadcasts are
        // cleared so only the refresh's broadcasts remain.
        serveStream();
        broadcasts.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The spinner shows before settling and is gone after it, once the expansion and save are
        // done.
        assertTrue(spinning(screen.getWindow().getDecorView()));
        settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(spinning(screen.getWindow().getDecorView()));
        assertEquals("Episode 1", text(row(screen, 4), R.id.row_title));
    }

    @Test
    public void trackInfoBeingReadWhenTheScreenTurnsShowsOnceTheScreenIsBack() {
        List<Runnable> reading = new ArrayList<>();
        // AsyncTask work is queued in reading instead of run, so the info read started by select
        // is still unfinished when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        ActivityController<Audioplayer_1602191220_86b3fc008b> controller = Robolectric.buildActivity(Audioplayer_1602191220_86b3fc008b.class).setup();
        settle();
        select(controller.get(), 6, 0);
        controller.recreate();
        // Android prepares the restored progress dialog again before the list is loaded.
        controller.get().showDialog(3);
        settle();
        assertEquals("Low tone", text(infoDialog(), R.id.title_text));
    }

    /** Whether the refresh entry's spinner shows in the action bar. */
    private static boolean spinning(View view) {
        // Only an exact ProgressBar counts, not a subclass; the search goes depth first and stops
        // at the first one that is shown.
        boolean shown = view.getClass() == ProgressBar.class && view.isShown();
        for (int i = 0; !shown && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown = spinning(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }
}
