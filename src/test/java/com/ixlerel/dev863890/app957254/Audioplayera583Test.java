/*
 * Runs the shared player-screen tests on the Whistles screen and adds three of its own: sharing
 * after a tap and from the remote row, reopening the screen while a track plays, and restarting
 * the screen with a cache mark whose file is gone. The constructor hands the base class the port,
 * the remote row 2, the stream row 3 and the titles and descriptions. The base class builds the
 * screen's addresses from these.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The player screen Audioplayer_1606725957_a583dfc5c8 ("Whistles"): the shared jobs, and its own rules. */
public class Audioplayera583Test extends PlayerScreenTestBase {

    public Audioplayera583Test() {
        super(Audioplayer_1606725957_a583dfc5c8.class, "Whistles", 8006, 2, 3,
                new String[] {"Low whistle", "High whistle", "Remote whistle", "Whistle radio"},
                new String[] {"Half a second at 440 Hz", "Half a second at 660 Hz", "A whistle file to download", "A live whistle stream"});
    }

    /** This screen shares its first track while nothing plays, so the share starts from a played track. */
    @Override
    @Test
    public void shareSendsTheTrackListenedToOrTheRow() {
        Activity screen = open();
        // The share that follows the tap already names the tapped title, even though the player's
        // intents have not been run.
        StartApp.tap(screen, "Low whistle");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Low whistle"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 2 shares the remote row, and its text is the title followed by the remote
        // address.
        choose(screen, 4, 2);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Remote whistle " + remote), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openedAgainWhileATrackPlaysItLeavesThatTrackPlaying() {
        Activity screen = open();
        StartApp.tap(screen, "High whistle");
        runPlayer();
        // Leaves with the track 20 seconds in, then opens the screen again from a fresh launcher,
        // as a user would.
        player.seekTo(20000);
        screen.onBackPressed();
        StartApp.tap(StartApp.launch(), "Whistles");
        settle();
        // Whatever intents the reopened screen sends must not restart the track or change it.
        runPlayer();
        assertEquals("High whistle", player.getCurrentItem().title);
        // Where it was (and a frame or two on), not from the start.
        assertTrue(player.getCurrentPosition() >= 20000 && player.getCurrentPosition() < 21000);
    }

    @Test
    public void restartChecksCachedCopiesAgainstTheFiles() {
        // Built directly instead of through the launcher, so that the controller can take it
        // through the lifecycle below.
        ActivityController<Audioplayer_1606725957_a583dfc5c8> controller =
                Robolectric.buildActivity(Audioplayer_1606725957_a583dfc5c8.class).setup();
        idle();
        // Marked as kept, but no file is there: the sync after binding again drops the mark.
        cache.setItemFlag(remote, true);
        controller.pause().stop().restart().start().resume();
        idle();
        assertFalse(cache.hasItemFlag(remote));
        // An empty status shows that the row no longer claims a downloaded copy.
        assertEquals("", rowStatus(controller.get(), 2));
    }
}
