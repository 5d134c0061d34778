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
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The player screen Audioplayer_1602190324_44705ea89e ("Bells"), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer0324Test {
    private static final String P = "com.ixlerel.dev863890.app957254.";
    private static final String REMOTE = "http://localhost:8002/Audioplayer_1602190324_44705ea89e_3.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private StreamServer streamServer;
    private HttpServer deadServer;

    /** The services the screen binds are the real ones; its track lookups run at once. */
    @Before
    public void bindRealServices() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void stopServers() {
        DataSource.reset();
        if (streamServer != null) streamServer.stop();
        if (deadServer != null) deadServer.stop(0);
    }

    /** Opens the screen from the launcher, as a user does; forgets the services it bound. */
    private Audioplayer_1602190324_44705ea89e open() {
        Object screen = StartApp.tap(StartApp.launch(), "Bells");
        idle();
        while (shadowOf(app).getNextStartedService() != null) { }
        return (Audioplayer_1602190324_44705ea89e) screen;
    }

    /** Runs what was posted to the main thread, and lays out the views again. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The next intent the app started for this service (others are skipped). */
    private Intent started(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the player's intents the screen started to the bound AudioService, as Android would. */
    private void runPlayer() {
        Intent intent;
        while ((intent = started(AudioService.class)) != null) {
            player.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private static void select(Audioplayer_1602190324_44705ea89e screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
    }

    /** The row, scrolled into view as the user scrolls to it. */
    private static View row(Audioplayer_1602190324_44705ea89e screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** The titles of a row's context menu, built as a long press on the row builds it. */
    private static List<String> rowMenu(Audioplayer_1602190324_44705ea89e screen, int row) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private static Menu optionsMenu(Audioplayer_1602190324_44705ea89e screen) {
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
        Audioplayer_1602190324_44705ea89e screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertNotNull(StartApp.find(list, "Low bell"));
        assertEquals("Remote bell", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        Audioplayer_1602190324_44705ea89e screen = open();
        StartApp.tap(screen, "High bell");
        Intent play = started(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        player.onStartCommand(play, 0, 1);
        idle();
        assertEquals("High bell", player.getCurrentItem().title);
    }

    @Test
    public void transportButtonsAndSeekBarDriveThePlayer() {
        Audioplayer_1602190324_44705ea89e screen = open();
        screen.findViewById(R.id.play).performClick();
        runPlayer();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        runPlayer();
        assertTrue(player.isPaused());
        screen.findViewById(R.id.next).performClick();
        runPlayer();
        assertEquals("High bell", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runPlayer();
        assertEquals("Low bell", player.getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(player.getCurrentPosition() >= 30000);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreShownAndKept() {
        Audioplayer_1602190324_44705ea89e screen = open();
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
        Audioplayer_1602190324_44705ea89e screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Audio Player", send.getStringExtra(Intent.EXTRA_TEXT));

        select(screen, 4, 3);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote bell " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshIsNotOfferedForItsFixedList() {
        assertNull(optionsMenu(open()).findItem(R.id.refresh));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        Audioplayer_1602190324_44705ea89e screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndDescription() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audioplayer_1602190324_44705ea89e screen = open();
        select(screen, 6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low bell", text(info, R.id.title_text));
        assertEquals("The Ringers", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("A quarter second at 330 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() throws Exception {
        streamServer = new StreamServer(8002);
        Audioplayer_1602190324_44705ea89e screen = open();
        select(screen, 6, 2);
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Bell radio" + separator + separator + "440 Hz tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A live tone stream", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        deadServer = HttpServer.create(new InetSocketAddress("localhost", 8002), 0);
        deadServer.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        deadServer.start();
        Audioplayer_1602190324_44705ea89e screen = open();
        select(screen, 6, 2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        int lookups = asked.get();

        select(screen, 6, 2);
        assertEquals("Bell radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(lookups, asked.get());
    }

    @Test
    public void aStreamThatCouldNotBeReachedIsAskedAgain() throws Exception {
        Audioplayer_1602190324_44705ea89e screen = open();
        select(screen, 6, 2);
        assertEquals("Bell radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        AtomicInteger asked = new AtomicInteger();
        deadServer = HttpServer.create(new InetSocketAddress("localhost", 8002), 0);
        deadServer.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        deadServer.start();
        select(screen, 6, 2);
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoWithNoTrackPendingClosesWithAToast() {
        Audioplayer_1602190324_44705ea89e screen = open();
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesThroughTheCache() {
        Audioplayer_1602190324_44705ea89e screen = open();
        assertTrue(rowMenu(screen, 3).contains("Download"));
        select(screen, 12, 3);
        assertEquals(REMOTE, started(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(REMOTE).state);
        TextView status = row(screen, 3).findViewById(R.id.row_status);
        assertEquals(app.getString(R.string.row_status_queued), status.getText().toString());

        assertTrue(rowMenu(screen, 3).contains("Cancel download"));
        select(screen, 13, 3);
        assertEquals(P + "FileDownloader.action.CANCEL", started(FileDownloader.class).getAction());

        cache.setItemFlag(REMOTE, true);
        assertTrue(rowMenu(screen, 3).contains("Delete downloaded copy"));
        select(screen, 19, 3);
        assertFalse(cache.hasItemFlag(REMOTE));
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysTheTrackOnceCached() {
        Audioplayer_1602190324_44705ea89e screen = open();
        assertTrue(rowMenu(screen, 3).contains("Download and play"));
        select(screen, 11, 3);
        Intent download = started(FileDownloader.class);
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audioplayer_1602190324_44705ea89e.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsTheCurrentTrack() {
        Audioplayer_1602190324_44705ea89e screen = open();
        assertTrue(rowMenu(screen, 0).contains("Play"));
        select(screen, 14, 0);
        runPlayer();
        assertTrue(player.isPlaying());
        assertTrue(rowMenu(screen, 0).contains("Pause"));
        select(screen, 16, 0);
        runPlayer();
        assertTrue(player.isPaused());
        player.seekTo(30000);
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
    public void listPositionModesAndOpenInfoDialogSurviveRecreationAndRestart() {
        ActivityController<Audioplayer_1602190324_44705ea89e> controller =
                Robolectric.buildActivity(Audioplayer_1602190324_44705ea89e.class).setup();
        idle();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        select(controller.get(), 6, 1);

        controller.recreate();
        idle();
        assertEquals(0, controller.get().getPreferences(0).getInt("listIndex", -1));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("High bell", text(info, R.id.title_text));
        assertTrue(optionsMenu(controller.get()).findItem(R.id.repeat_mode_single).isChecked());

        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        Audioplayer_1602190324_44705ea89e screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
