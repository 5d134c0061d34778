/*
 * Runs the player-screen tests shared through PlayerScreenTestBase against the screen
 * Audioplayer_1602190002_981123889a, whose constructor arguments the base checks the screen
 * against, and adds one rule of its own. While the service plays another list, next and previous
 * on this screen move only its own list's current index and start nothing in the service.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The player screen Audioplayer_1602190002_981123889a ("Chimes"): the shared jobs, and its own rules. */
public class Audioplayer0002Test extends PlayerScreenTestBase {

    public Audioplayer0002Test() {
        super(Audioplayer_1602190002_981123889a.class, "Chimes", 8001, 2, 3,
                new String[] {"Soft chime", "Bright chime", "Remote chime", "Chime radio"},
                new String[] {"Half a second at 330 Hz", "Half a second at 550 Hz", "A chime file to download", "A live chime stream"});
    }

    @Test
    public void previousAndNextMoveTheSelectionWhenAnotherListPlays() {
        Activity screen = open();
        Playlist own = player.getPlaylist();
        Playlist other = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audioplayer_1602190002_981123889a_track_files,
                R.array.Audioplayer_1602190002_981123889a_track_titles, R.array.Audioplayer_1602190002_981123889a_track_descriptions,
                R.array.Audioplayer_1602190002_981123889a_track_types).build();
        other.id = "another list";
        player.setPlaylist(other);
        // next() is drained until it returns null, so the asserts below see only what the clicks
        // start.
        while (next() != null) { }
        int before = own.getCurrentIndex();
        screen.findViewById(R.id.next).performClick();
        assertNull(next());
        assertTrue(own.getCurrentIndex() != before);
        screen.findViewById(R.id.prev).performClick();
        assertNull(next());
        // When no track was selected (index -1), the test expects previous to land on the last
        // track, own.size() - 1, which is 3 for four tracks.
        assertEquals(before == -1 ? own.size() - 1 : before, own.getCurrentIndex());
    }
}
