/*
 * Drives a PlaylistAdapter inside a small Robolectric activity and checks what its rows show and
 * what taps and long-presses on them do. Before each test, showPlaylist builds a three-track
 * playlist with types asset, remote and stream. It registers a fresh AudioCacheMap with
 * AudioCacheService under "audio_cache.dat" and attaches the adapter with the Screen as context
 * and as both listeners. Tests then change playlist or cache state and either redraw or
 * long-press, so the rows or menus are built again from that state. dropCache clears the
 * registered map after each test.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * URI of the middle track, also used as the cache key for setFlag and setState, so it must
     * match the playlist's second URI exactly.
     */
    private static final String REMOTE = "http://localhost/b.wav";

    /** A screen's part in the rows: its list, its tap and row-menu listeners and its menu handling. */
    public static class Screen extends Activity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Created in onCreate and filled with the adapter in showPlaylist; row() finds rows
         * through its layout manager.
         */
        RecyclerView recycler;
        /**
         * Records every tap, menu build and menu selection as text in arrival order, so one
         * assertEquals checks which callbacks ran, in what order and for which row.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            setContentView(recycler);
        }

        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void buildContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
            // Adds the screen's own entry with group 6 and the row position as item id; every
            // expected group list ends in 6, so this entry comes after the adapter's own entries.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Returning true marks the selection handled; recording group and item id lets a test
            // tell which entry was picked and for which row.
            calls.add("selected " + item.getGroupId() + " " + item.getItemId());
            return true;
        }
    }

    private Screen screen;
    private Playlist playlist;
    private AudioCacheMap cache;

    @Before
    public void showPlaylist() {
        // setup() runs the activity through create, start and resume, so onCreate has built the
        // recycler before the adapter is set.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        playlist = new Playlist.PlaylistBuilder(screen).addTracks(
                new String[] {"a.wav", REMOTE, "http://localhost:8001/"},
                new String[] {"Asset", "Remote", "Stream"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "stream"}).build();
        cache = new AudioCacheMap(16, null);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        screen.recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist,
                R.layout.audio_list_row_audioplayer_1602191220_86b3fc008b));
        // Runs the pending layout pass; without it no rows are attached and row() returns null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void dropCache() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private View row(int position) {
        // Returns null for a position that is not laid out; here all three rows are attached, as
        // the child count of 3 shows.
        return screen.recycler.getLayoutManager().findViewByPosition(position);
    }

    private void redraw() {
        // Rebinds every row so that playlist or cache changes made after setup show up; the idle
        // then runs the layout.
        screen.recycler.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and returns the groups of its context menu's entries. */
    private List<Integer> longPress(int position) {
        // The context menu shows as an AlertDialog whose list items are the MenuItems, which the
        // casts below rely on; each call opens a new dialog and getLatestDialog reads the newest.
        row(position).performLongClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem) entries.getItem(i)).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsShowThePlaylistAndATapOrLongPressReachesTheScreenWithTheRow() {
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        cache.setFlag(REMOTE, true);
        // Makes track 1 current and playing and flags its URI in the cache, then rebinds so the
        // rows pick up this state.
        redraw();

        assertEquals(3, screen.recycler.getChildCount());
        TextView title = row(1).findViewById(R.id.row_title);
        assertEquals("Remote", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // The status joins playback state and cache flag with a comma; row 0 has neither and shows
        // an empty string.
        assertEquals("Playing, Downloaded", ((TextView) row(1).findViewById(R.id.row_status)).getText().toString());
        assertEquals("", ((TextView) row(0).findViewById(R.id.row_status)).getText().toString());

        row(2).performClick();
        longPress(2);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        // "selected 14 2" shows the first menu entry is the adapter's group-14 entry, carrying the
        // row position 2 as its item id.
        assertEquals(Arrays.asList("click 2", "menu 2", "selected 14 2"), screen.calls);
    }

    @Test
    public void rowMenuOffersTheCacheAndPlayEntriesThatFitTheRow() {
        // Not the current track: play; a bundled track and a live stream can't be downloaded.
        assertEquals(Arrays.asList(14, 6), longPress(0));
        assertEquals(Arrays.asList(14, 6), longPress(2));
        // Only the remote row gets groups 11 and 12 in addition to the entries that rows 0 and 2
        // get.
        assertEquals(Arrays.asList(14, 11, 12, 6), longPress(1));

        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        cache.setState(REMOTE, CacheItem.CacheState.DOWNLOADING);
        // No redraw is needed here: each long-press builds the menu again, so it reflects the
        // state set just before.
        assertEquals(Arrays.asList(16, 17, 18, 13, 6), longPress(1));

        playlist.playbackState = AudioService.PlaybackState.Paused;
        cache.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        cache.setFlag(REMOTE, true);
        // Paused, downloaded and flagged: 15 leads in place of 16, and 19 takes the place of 13.
        assertEquals(Arrays.asList(15, 17, 18, 19, 6), longPress(1));
    }
}
