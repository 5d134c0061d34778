package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audioplayera583Test {
    private static final String P = "com.ixlerel.dev863890.app957254.";
    private static final String REMOTE = "http://localhost:8006/Audioplayer_1606725957_a583dfc5c8_3.wav";

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private StreamServer streamServer;
    private HttpServer otherServer;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void tearDown() throws InterruptedException {
        background.shutdownNow();
        background.awaitTermination(10, TimeUnit.SECONDS);
        DataSource.reset();
        if (streamServer != null)
            streamServer.stop();
        if (otherServer != null)
            otherServer.stop(0);
    }

    /** Opens the screen from the launcher, as a user does. */
    private Audioplayer_1606725957_a583dfc5c8 open() {
        Activity launcher = StartApp.launch();
        Object screen = StartApp.tap(launcher, launcher.getString(R.string.Audioplayer_1606725957_a583dfc5c8_activity_title));
        finishTasks();
        return (Audioplayer_1606725957_a583dfc5c8) screen;
    }

    /** Runs the background tasks queued so far, then what they posted to the main thread. */
    private void finishTasks() {
        for (int i = 0; i < 3; i++) {
            try {
                background.submit(() -> { }).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private void clearStartedServices() {
        while (nextService() != null) { }
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowStatus(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_status)).getText().toString();
    }

    /** Long-presses a row: builds its context menu as the list does. */
    private static ContextMenu rowMenu(Activity screen, int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private static void choose(Activity screen, int position, int group) {
        MenuItem item = entry(rowMenu(screen, position), group);
        assertTrue("row " + position + " offers group " + group, item != null);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row-menu entry as the list makes it: item id = row, group id = action. */
    private static MenuItem contextItem(int position, int group) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The options menu as the screen creates and prepares it. */
    private static Menu optionsMenu(Activity screen) {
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
    public void trackListShowsTheTracksOfItsArrays() {
        Activity screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low whistle", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Whistle radio", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        Activity screen = open();
        clearStartedServices();
        StartApp.tap(screen, "High whistle");
        Intent play = nextService();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("High whistle", audioService.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void controlButtonsAndSeekBarDriveThePlayer() {
        Activity screen = open();
        clearStartedServices();
        screen.findViewById(R.id.next).performClick();
        assertEquals(audioService.getNextAction(), nextService().getAction());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(audioService.getPreviousAction(), nextService().getAction());
        screen.findViewById(R.id.pause).performClick();
        assertEquals(audioService.getPauseAction(), nextService().getAction());
        screen.findViewById(R.id.play).performClick();
        assertEquals(audioService.getPlayAction(), nextService().getAction());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals("1:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreShownAndKept() {
        Activity screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // Shown and kept: a screen opened again shows the same modes in its menu.
        Menu menu = optionsMenu(open());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        // The list is built from its arrays (not expandable), so it offers no refresh.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void shareSendsThePlayingTrackOrTheRow() {
        Activity screen = open();
        StartApp.tap(screen, "Low whistle");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Low whistle"), share.getStringExtra(Intent.EXTRA_TEXT));

        choose(screen, 2, 4);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Remote whistle " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Activity screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndDescription() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Whistle Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tin");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Activity screen = open();
        choose(screen, 0, 6);
        finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low whistle", text(dialog, R.id.title_text));
        assertEquals("Whistle Band", text(dialog, R.id.artist_text));
        assertEquals("Tin", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("Half a second at 440 Hz", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        streamServer = new StreamServer(8006);
        Activity screen = open();
        choose(screen, 3, 6);
        finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).startsWith("Whistle radio"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A live whistle stream", text(dialog, R.id.description_text));
    }

    @Test
    public void failedLookupShowsTheTrackAndIsNotRepeated() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        otherServer = HttpServer.create(new InetSocketAddress("localhost", 8006), 0);
        otherServer.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        otherServer.start();
        Audioplayer_1606725957_a583dfc5c8 screen = open();
        choose(screen, 3, 6);
        finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Whistle radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(1, hits.get());

        // The stream without a status page is not asked again.
        dialog.cancel();
        choose(screen, 3, 6);
        finishTasks();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits.get());

        // The progress dialog with nothing to look up closes with the failure toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesCachedCopiesAndRowsShowTheCacheState() {
        Activity screen = open();
        ContextMenu menu = rowMenu(screen, 0);
        assertTrue(entry(menu, 6) != null && entry(menu, 4) != null);
        // The ringtone, notification and alarm flags are off, so their entries are not offered.
        assertNull(entry(menu, 1));
        assertNull(entry(menu, 2));
        assertNull(entry(menu, 3));
        clearStartedServices();

        choose(screen, 2, 12);
        Intent download = nextService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(download.getBooleanExtra(P + "extra.AUTOPLAY", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.row_status_queued), rowStatus(screen, 2));

        choose(screen, 2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", nextService().getAction());

        cacheService.setItemFlag(REMOTE, true);
        choose(screen, 2, 19);
        assertFalse(cacheService.hasItemFlag(REMOTE));
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysTheTrackOnceCached() {
        Activity screen = open();
        clearStartedServices();
        choose(screen, 2, 11);
        Intent download = nextService();
        assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        PendingIntent autoplay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audioplayer_1606725957_a583dfc5c8.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(Audioplayer_1606725957_a583dfc5c8_PlaylistManager.getActionPrefix(),
                play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        assertEquals(P + "Audioplayer_1606725957_a583dfc5c8.PlaylistManager.action.LOAD",
                shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent().getAction());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndRewinds() {
        Activity screen = open();
        clearStartedServices();
        choose(screen, 1, 14);
        Intent play = nextService();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        screen.onContextItemSelected(contextItem(1, 16));
        assertEquals(audioService.getPauseAction(), nextService().getAction());
        screen.onContextItemSelected(contextItem(1, 17));
        assertEquals(audioService.getStopAction(), nextService().getAction());
        // Pause and stop act only on the current track.
        screen.onContextItemSelected(contextItem(0, 16));
        assertNull(nextService());

        cacheService.setItemValue(REMOTE, 5000);
        screen.onContextItemSelected(contextItem(2, 18));
        assertEquals(0, cacheService.getCacheItem(REMOTE).value);
    }

    @Test
    public void restartChecksCachedCopiesAgainstTheFiles() {
        ActivityController<Audioplayer_1606725957_a583dfc5c8> controller =
                Robolectric.buildActivity(Audioplayer_1606725957_a583dfc5c8.class).setup();
        finishTasks();
        // Marked as kept, but no file is there: the sync after binding again drops the mark.
        cacheService.setItemFlag(REMOTE, true);
        controller.pause().stop().restart().start().resume();
        finishTasks();
        assertFalse(cacheService.hasItemFlag(REMOTE));
        assertEquals("", rowStatus(controller.get(), 2));
    }

    @Test
    public void infoDialogAndModesAreKeptAcrossRecreationAndRestart() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        ActivityController<Audioplayer_1606725957_a583dfc5c8> controller =
                Robolectric.buildActivity(Audioplayer_1606725957_a583dfc5c8.class).setup();
        finishTasks();
        Audioplayer_1606725957_a583dfc5c8 screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        choose(screen, 2, 6);
        finishTasks();
        assertEquals("Remote whistle", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        controller.recreate();
        finishTasks();
        screen = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote whistle", text(dialog, R.id.title_text));
        assertEquals("A whistle file to download", text(dialog, R.id.description_text));
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());

        controller.pause().stop().restart().start().resume();
        finishTasks();
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        clearStartedServices();
        screen.findViewById(R.id.play).performClick();
        assertEquals(audioService.getPlayAction(), nextService().getAction());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void listPositionIsKeptAcrossRecreation() {
        ActivityController<Audioplayer_1606725957_a583dfc5c8> controller =
                Robolectric.buildActivity(Audioplayer_1606725957_a583dfc5c8.class).setup();
        finishTasks();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        finishTasks();
        list = controller.get().findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upLeadsToTheLauncher() {
        Activity screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
