/*
 * Runs the shared player-screen tests on the Pipes screen and checks that a remote track's info
 * dialog shows the tags read from its address. The tags are registered on the shadow retriever
 * under the remote address before the screen opens, so the dialog's lookup finds them.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The player screen Audioplayer_1602191545_d3e4adbd63 ("Pipes"): the shared jobs, and its remote track's info. */
public class Audioplayerd3e4Test extends PlayerScreenTestBase {

    public Audioplayerd3e4Test() {
        super(Audioplayer_1602191545_d3e4adbd63.class, "Pipes", 8004, 3, 2,
                new String[] {"First pipe", "Second pipe", "Pipe radio", "Remote pipe"},
                new String[] {"Half a second at 523 Hz", "Half a second at 784 Hz", "A live pipe stream", "A pipe file to download"});
    }

    @Test
    public void trackInfoOfARemoteTrackShowsTheFilesTags() {
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pipe band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Activity screen = open();
        // Group 6 is the row menu's track-info entry, and row 3 is the remote file.
        choose(screen, 6, 3);
        Dialog info = infoDialog();
        assertEquals("Remote pipe", text(info, R.id.title_text));
        assertEquals("Pipe band", text(info, R.id.artist_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        // The description comes from the screen's arrays, not from the file's tags.
        assertEquals("A pipe file to download", text(info, R.id.description_text));
    }
}
