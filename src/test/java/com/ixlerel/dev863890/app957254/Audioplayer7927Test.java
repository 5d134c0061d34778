/*
 * Runs the shared player-screen tests against Audioplayer_1602277927_6e644bdcf4 and adds its own
 * rules. They cover the share text of a playing stream and how a failed stream lookup is kept once
 * the server is gone. They also cover a list still showing while a save is in progress at start.
 * Finally, while the service plays another list, next and previous move only this screen's
 * selection.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player screen Audioplayer_1602277927_6e644bdcf4 ("Gongs"): the shared jobs, and its own rules. */
public class Audioplayer7927Test extends PlayerScreenTestBase {

    public Audioplayer7927Test() {
        super(Audioplayer_1602277927_6e644bdcf4.class, "Gongs", 8005, 2, 3,
                new String[] {"Low gong", "High gong", "Remote gong", "Gong radio"},
                new String[] {"Half a second at 330 Hz", "Half a second at 550 Hz", "A tone file to download", "A live tone stream"});
    }

    @Test
    public void shareOfAPlayingStreamNamesItsAddress() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        row(screen, 3).performClick();
        // A duration of -1 registers the stream with no fixed length before the player runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(-1, 0));
        runPlayer();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins the track title and the stream's address.
        assertEquals("Listening to Gong radio " + stream, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedStreamLookupIsRememberedWhenTheServerIsGone() throws Exception {
        // The server answers not found from the start, so the first lookup of the stream fails.
        serveNotFound();
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        choose(screen, 6, 3);
        Dialog dialog = infoDialog();
        assertEquals("Gong radio", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        // With the lookup failed, the dialog shows the title but no shoutcast text, and the screen
        // remembers the stream in streamWithoutStatus.
        assertNull(text(dialog.findViewById(R.id.scrollview), R.id.shoutcast_text));
        assertEquals(stream, screen.streamWithoutStatus);

        dialog.dismiss();
        stopServers();
        choose(screen, 6, 3);
        assertTrue(infoDialog().isShowing());
        // With the servers stopped, choosing the stream again still shows the dialog but starts no
        // new lookup task.
        assertNull(screen.pendingTask);
    }

    @Test
    public void aPlaylistSaveInProgressAtStartStillShowsTheList() {
        // The stored status says a save is under way when the screen opens, and all four tracks
        // must still appear.
        app.getSharedPreferences(Audioplayer_1602277927_6e644bdcf4_PlaylistManager.PREFERENCES, 0).edit()
                .putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        assertEquals(4, ((RecyclerView) open().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void nextAndPreviousMoveOnlyTheListWhileTheServicePlaysAnotherList() {
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app).addTracks(app,
                R.array.Audioplayer_1602277927_6e644bdcf4_track_files, R.array.Audioplayer_1602277927_6e644bdcf4_track_titles,
                R.array.Audioplayer_1602277927_6e644bdcf4_track_descriptions, R.array.Audioplayer_1602277927_6e644bdcf4_track_types);
        other.id = "another screen";
        // The service now plays a list whose id differs from this screen's, so the screen's
        // buttons should not command the service.
        player.setPlaylist(other.build());
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.next).performClick();
        // From no selection, next, next, previous and next are expected to leave the selection on
        // index 1 without starting the service.
        assertNull(runPlayer());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        // The play button is shown because this list is not the one playing, and it sends the
        // selected index, 1.
        assertEquals(1, runPlayer().getIntExtra(P + "extra.TRACK_INDEX", -1));
    }
}
