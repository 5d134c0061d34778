package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The player screen Audioplayer_1602191545_d3e4adbd63 ("Pipes"), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayerd3e4Test {
    private static final String P = "com.ixlerel.dev863890.app957254.";
    private static final String REMOTE = "http://localhost:8004/Audioplayer_1602191545_d3e4adbd63_3.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private StreamServer streamServer;
    private HttpServer deadServer;

    /** Track lookups and downloads run at once. */
    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The services the screen binds are real ones, which the test can reach. */
    private void bindRealServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = StartApp.bind(new Intent(P + "audio.action.START"), AudioService.class);
        cache = StartApp.bind(new Intent(), AudioCacheService.class);
    }

    @After
    public void stopServers() {
        // Destroyed services unregister their receivers, which would otherwise outlive the test.
        if (player != null) player.onDestroy();
        if (cache != null) cache.onDestroy();
        if (streamServer != null) streamServer.stop();
        if (deadServer != null) deadServer.stop(0);
    }

    /** Taps this screen's entry on the launcher, as the user does. */
    private Audioplayer_1602191545_d3e4adbd63 open() {
        android.app.Activity launcher = StartApp.launch();
        bindRealServices();
        return (Audioplayer_1602191545_d3e4adbd63) StartApp.tap(launcher, "Pipes");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started for this service, with this action if one is given (others are skipped). */
    private Intent started(Class<?> service, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the player's intents the screen started to the bound AudioService, as Android would. */
    private void runPlayer() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
                idle();
            }
        }
    }

    private static void select(Audioplayer_1602191545_d3e4adbd63 screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
    }

    /** The titles of a row's context menu, opened by a long press as the user does. */
    private static List<String> rowMenu(Audioplayer_1602191545_d3e4adbd63 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private static String rowStatus(Audioplayer_1602191545_d3e4adbd63 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle();
        TextView status = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status);
        return status.getText().toString();
    }

    private static Menu optionsMenu(Audioplayer_1602191545_d3e4adbd63 screen) {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheTracksFromItsArrays() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertNotNull(StartApp.find(list, "First pipe"));
        assertEquals("Remote pipe", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        StartApp.tap(screen, "Second pipe");
        Intent play = started(AudioService.class, P + "audio.action.PLAY");
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void transportButtonsAndSeekBarDriveThePlayer() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        screen.findViewById(R.id.play).performClick();
        runPlayer();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        runPlayer();
        assertTrue(player.isPaused());
        screen.findViewById(R.id.next).performClick();
        runPlayer();
        assertEquals("Second pipe", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runPlayer();
        assertEquals("First pipe", player.getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreShownAndKept() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

        Menu kept = optionsMenu(open());
        assertTrue(kept.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(kept.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrackListenedTo() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Audio Player", send.getStringExtra(Intent.EXTRA_TEXT));

        select(screen, 4, 3);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote pipe " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshIsNotOfferedForItsFixedList() {
        assertNull(optionsMenu(open()).findItem(R.id.refresh));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        select(screen, 6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First pipe", text(info, R.id.title_text));
        assertEquals("Half a second at 523 Hz", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsTheFilesTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pipe band");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        select(screen, 6, 3);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Remote pipe", text(info, R.id.title_text));
        assertEquals("Pipe band", text(info, R.id.artist_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A pipe file to download", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() throws Exception {
        streamServer = new StreamServer(8004);
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        select(screen, 6, 2);
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Pipe radio" + separator + separator + "440 Hz tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A live pipe stream", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        deadServer = HttpServer.create(new InetSocketAddress("localhost", 8004), 0);
        deadServer.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        deadServer.start();
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        select(screen, 6, 2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Pipe radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        int lookups = asked.get();

        select(screen, 6, 2);
        assertEquals("Pipe radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(lookups, asked.get());
    }

    @Test
    public void trackInfoWithNoTrackPendingClosesWithAToast() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        streamServer = new StreamServer(8004);
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        assertTrue(rowMenu(screen, 3).contains("Download"));
        select(screen, 12, 3);
        assertEquals("Queued", rowStatus(screen, 3));

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(started(FileDownloader.class, null));
        idle();
        assertEquals("Downloaded", rowStatus(screen, 3));

        assertTrue(rowMenu(screen, 3).contains("Delete downloaded copy"));
        select(screen, 19, 3);
        assertEquals("", rowStatus(screen, 3));
    }

    @Test
    public void rowMenuDownloadsAndPlaysAndCancels() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        assertTrue(rowMenu(screen, 3).contains("Download and play"));
        select(screen, 11, 3);
        Intent download = started(FileDownloader.class, null);
        assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        assertTrue(rowMenu(screen, 3).contains("Cancel download"));
        select(screen, 13, 3);
        assertEquals(REMOTE, started(FileDownloader.class, P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsTheCurrentTrack() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        assertTrue(rowMenu(screen, 0).contains("Play"));
        select(screen, 14, 0);
        runPlayer();
        assertTrue(player.isPlaying());
        assertTrue(rowMenu(screen, 0).contains("Pause"));
        select(screen, 16, 1);
        runPlayer();
        assertTrue(player.isPlaying());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        select(screen, 16, 0);
        runPlayer();
        assertTrue(player.isPaused());
        player.seekTo(30000);
        idle();
        select(screen, 18, 0);
        assertEquals(0, player.getCurrentPosition());
        select(screen, 15, 0);
        runPlayer();
        assertTrue(player.isPlaying());
        select(screen, 17, 0);
        runPlayer();
        assertTrue(player.isStopped());
    }

    @Test
    public void rowMenuHasNoRingtoneEntriesWhileItsFlagsAreOff() {
        List<String> menu = rowMenu(open(), 0);
        assertTrue(menu.contains("Track info"));
        assertFalse(menu.contains("Set as ringtone"));
        assertFalse(menu.contains("Set as notification sound"));
        assertFalse(menu.contains("Set as alarm sound"));
    }

    @Test
    public void listPositionAndOpenInfoDialogSurviveRecreationAndRestart() {
        bindRealServices();
        ActivityController<Audioplayer_1602191545_d3e4adbd63> controller =
                Robolectric.buildActivity(Audioplayer_1602191545_d3e4adbd63.class).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(3);
        idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        select(controller.get(), 6, 0);

        controller.recreate();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First pipe", text(info, R.id.title_text));
        list = controller.get().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        Audioplayer_1602191545_d3e4adbd63 screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
