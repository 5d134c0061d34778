/*
 * Runs the shared player-screen tests against Audioplayer_1602190324_44705ea89e and checks that a
 * stream whose server could not be reached is looked up again the next time it is chosen.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The player screen Audioplayer_1602190324_44705ea89e ("Bells"): the shared jobs, and its own rules. */
public class Audioplayer0324Test extends PlayerScreenTestBase {

    public Audioplayer0324Test() {
        super(Audioplayer_1602190324_44705ea89e.class, "Bells", 8002, 3, 2,
                new String[] {"Low bell", "High bell", "Bell radio", "Remote bell"},
                new String[] {"A quarter second at 330 Hz", "A quarter second at 550 Hz", "A live tone stream", "A tone file to download"});
    }

    @Test
    public void aStreamThatCouldNotBeReachedIsAskedAgain() throws Exception {
        Activity screen = open();
        choose(screen, 6, 2);
        // The dialog shows the stream track, index 2, "Bell radio".
        assertEquals("Bell radio", text(infoDialog(), R.id.title_text));

        AtomicInteger asked = serveNotFound();
        choose(screen, 6, 2);
        // Choosing the same stream again makes exactly one new request, so the failed lookup was
        // not kept.
        assertEquals(1, asked.get());
    }
}
