/*
 * Drives SetRingtoneService under Robolectric and checks two things: what it reports over
 * LocalBroadcastManager, and what it stores as the default ringtone, notification and alarm
 * sounds. Before each test, a receiver records every broadcast as its action suffix plus any error
 * message, so the tests compare a list of short strings. setSound builds the intent a screen would
 * send and runs onHandleIntent on the test thread. It then idles the main looper so the broadcasts
 * arrive before the assertions.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra keys are the service's class name followed by a suffix. The receiver strips
     * this prefix to keep only the suffix.
     */
    private static final String PREFIX = "com.ixlerel.dev863890.app957254.SetRingtoneService.";
    private static final String FOLDER = "Audioplayer_1602191220_86b3fc008b/playlist_3";
    /**
     * The service gets the track's file name and its assets folder separately. The test rebuilds
     * the full asset path from the two to measure the file.
     */
    private static final String TRACK = "Audioplayer_1602191220_86b3fc008b_1.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this with one entry per broadcast, in arrival order.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter holds all of its categories, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
                // An error broadcast with message m is recorded as "ERROR m"; a success is
                // recorded as "RINGTONE_SET".
                reports.add(intent.getAction().substring(PREFIX.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    /** Starts the service with the intent a screen sends for the track. */
    private void setSound(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The file name goes in as the item's URI, with the item marked as an asset track.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work runs on the test thread and is finished
        // when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so the receiver hears them only
        // once it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int readAll(InputStream in) throws IOException {
        int length = 0;
        // Reads 4096-byte chunks until read stops returning a positive count, adds up the sizes
        // and discards the bytes.
        for (int n; (n = in.read(new byte[4096])) > 0; ) {
            length += n;
        }
        in.close();
        return length;
    }

    @Test
    public void setsABundledTrackAsEachSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The asset's size is the reference each stored sound must match.
        int length = readAll(context.getAssets().open(FOLDER + "/" + TRACK));
        List<Uri> sounds = new ArrayList<>();
        for (int type : types) {
            setSound(TRACK, type);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(reports.toString(), sound);
            // Each sound type must get its own stored URI, not one shared with an earlier type.
            assertTrue(!sounds.contains(sound));
            sounds.add(sound);
            // The stored sound must hold the whole asset: the same byte count.
            assertEquals(length, readAll(context.getContentResolver().openInputStream(sound)));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), reports);
    }

    @Test
    public void reportsAnErrorWhereTheTrackCannotBeRead() {
        // No file of this name exists in the folder, so the service cannot read it.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("ERROR "));
        // A failed read leaves no alarm sound set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
