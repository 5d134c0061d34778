package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen Audioplayer_1602277927_6e644bdcf4 ("Gongs"), reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer7927Test {
    private static final String P = "com.ixlerel.dev863890.app957254.";
    private static final String REMOTE = "http://localhost:8005/Audioplayer_1602277927_6e644bdcf4_3.wav";
    private static final String STREAM = "http://localhost:8005/";

    private final Application app = RuntimeEnvironment.getApplication();
    private ExecutorService background = Executors.newSingleThreadExecutor();
    private AudioService audio;
    private AudioCacheService cache;
    private StreamServer streamServer;
    private HttpServer otherServer;

    @Before
    public void bindRealServices() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Every file descriptor is the one bundled track the test plays or looks up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        register();
    }

    /** Hands the test's services to the screen's bindService calls. */
    private void register() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void stopServers() {
        DataSource.reset();
        if (streamServer != null) {
            streamServer.stop();
        }
        if (otherServer != null) {
            otherServer.stop(0);
        }
    }

    private Audioplayer_1602277927_6e644bdcf4 open() {
        Activity launcher = StartApp.launch();
        register();
        Audioplayer_1602277927_6e644bdcf4 screen = (Audioplayer_1602277927_6e644bdcf4) StartApp.tap(launcher, "Gongs");
        finishTasks();
        return screen;
    }

    /** Runs the background work started so far, then what it posted to the main thread. */
    private void finishTasks() {
        ExecutorService started = background;
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        started.shutdown();
        try {
            assertTrue(started.awaitTermination(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to the bound AudioService, as Android would; returns the last. */
    private Intent runAudioService() {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())
                    && !intent.getAction().equals(P + "audio.action.START")) {
                audio.onStartCommand(intent, 0, 1);
                last = intent;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /** The last intent started for a service of the given class. */
    private Intent startedService(Class<?> type) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /** The row of the given track, scrolled into view. */
    private static View row(Activity screen, int position) {
        list(screen).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** A row-menu entry as the screen's onContextItemSelected receives it. */
    private static RoboMenuItem rowEntry(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.title_text));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // Jobs

    @Test
    public void trackListShowsTheTracksOfItsArrays() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        RecyclerView list = list(screen);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low gong", text(row(screen, 0), R.id.row_title));
        assertEquals("Gong radio", text(row(screen, 3), R.id.row_title));
        assertEquals("Gongs", screen.getTitle().toString());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        row(screen, 1).performClick();
        Intent play = runAudioService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals("High gong", audio.getCurrentItem().title);
        assertEquals("High gong", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndTheSeekBarDriveTheService() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        row(screen, 0).performClick();
        runAudioService();
        screen.findViewById(R.id.pause).performClick();
        assertEquals(P + "audio.action.PAUSE", runAudioService().getAction());
        assertTrue(audio.isPaused());
        screen.findViewById(R.id.play).performClick();
        assertEquals(0, runAudioService().getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        screen.findViewById(R.id.next).performClick();
        assertEquals(P + "audio.action.NEXT", runAudioService().getAction());
        assertEquals("High gong", audio.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        assertEquals(P + "audio.action.PREVIOUS", runAudioService().getAction());
        assertEquals("Low gong", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(audio.getDuration(), seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61000, audio.getCurrentPosition(), 1000);
        assertEquals("1:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKept() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Audioplayer_1602277927_6e644bdcf4 again = open();
        Menu menu = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());

        row(again, 0).performClick();
        runAudioService();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 3).performClick();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(-1, 0));
        runAudioService();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Gong radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(rowEntry(4, 2));
        assertEquals("Listening to Remote gong " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackToasts() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.onContextItemSelected(rowEntry(6, 0));
        finishTasks();
        View info = infoDialog().findViewById(R.id.scrollview);
        assertEquals("Low gong", text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("Half a second at 330 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        streamServer = new StreamServer(8005);
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.onContextItemSelected(rowEntry(6, 3));
        finishTasks();
        View info = infoDialog().findViewById(R.id.scrollview);
        String separator = System.getProperty("line.separator");
        assertEquals("Gong radio" + separator + separator + "440 Hz tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + separator));
        assertEquals("A live tone stream", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        otherServer = HttpServer.create(new InetSocketAddress("localhost", 8005), 0);
        otherServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        otherServer.start();
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.onContextItemSelected(rowEntry(6, 3));
        finishTasks();
        Dialog dialog = infoDialog();
        assertEquals("Gong radio", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        assertNull(text(dialog.findViewById(R.id.scrollview), R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastTrackHtml);

        dialog.dismiss();
        otherServer.stop(0);
        otherServer = null;
        screen.onContextItemSelected(rowEntry(6, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(infoDialog().isShowing());
        assertNull(screen.pendingTask);
    }

    @Test
    public void trackInfoWithNothingToLookUpToastsTheFailure() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsAndCancelsAndTheRowShowsIt() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.onContextItemSelected(rowEntry(12, 2));
        Intent download = startedService(FileDownloader.class);
        assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", text(row(screen, 2), R.id.row_status));

        screen.onContextItemSelected(rowEntry(13, 2));
        Intent cancel = startedService(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void rowMenuDownloadAndPlayHandsTheDownloaderAPlayIntent() throws Exception {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.onContextItemSelected(rowEntry(11, 2));
        Intent download = startedService(FileDownloader.class);
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        PendingIntent autoPlay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoPlay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audioplayer_1602277927_6e644bdcf4.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(Audioplayer_1602277927_6e644bdcf4_PlaylistManager.getActionPrefix(),
                play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsTheTrack() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.onContextItemSelected(rowEntry(14, 1));
        runAudioService();
        assertTrue(audio.isPlaying());
        audio.seekTo(5000);
        screen.onContextItemSelected(rowEntry(18, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getCurrentPosition(), 1000);
        screen.onContextItemSelected(rowEntry(16, 1));
        runAudioService();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(row(screen, 1), R.id.row_status));
        screen.onContextItemSelected(rowEntry(15, 1));
        runAudioService();
        assertTrue(audio.isPlaying());
        screen.onContextItemSelected(rowEntry(17, 1));
        runAudioService();
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuDeletesTheCachedCopy() throws Exception {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        File copy = new File(cache.getCacheDirPath(), "copy.wav");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[16]);
        map.setPath(REMOTE, copy.getAbsolutePath());
        map.setFlag(REMOTE, true);
        screen.onContextItemSelected(rowEntry(19, 2));
        finishTasks();
        assertFalse(copy.exists());
        assertFalse(cache.hasItemFlag(REMOTE));
    }

    @Test
    public void rowMenuHoldsTrackInfoAndShareButNoSoundEntriesItsFlagsHide() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        RoboMenu menu = new RoboMenu(screen);
        screen.buildContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), 0);
        assertEquals(2, menu.size());
        assertEquals(6, menu.getItem(0).getGroupId());
        assertEquals(4, menu.getItem(1).getGroupId());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void positionModesAndAnOpenInfoDialogAreKeptAcrossRecreationAndRestart() {
        ActivityController<Audioplayer_1602277927_6e644bdcf4> controller =
                Robolectric.buildActivity(Audioplayer_1602277927_6e644bdcf4.class).setup();
        Audioplayer_1602277927_6e644bdcf4 screen = controller.get();
        finishTasks();
        screen.findViewById(R.id.indicator_repeat).performClick();
        list(screen).scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        int position = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);
        screen.onContextItemSelected(rowEntry(6, 1));
        finishTasks();

        controller.recreate();
        finishTasks();
        Audioplayer_1602277927_6e644bdcf4 recreated = controller.get();
        assertEquals("High gong", text(infoDialog().findViewById(R.id.scrollview), R.id.title_text));
        assertEquals(position, recreated.layoutManager.findFirstCompletelyVisibleItemPosition());
        Menu menu = new MenuBuilder(recreated);
        recreated.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        recreated.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        controller.pause().stop().restart().start().resume();
        finishTasks();
        assertTrue(infoDialog().isShowing());
        assertEquals(position, recreated.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upLeadsToTheLauncher() {
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // Rules the jobs rest on

    @Test
    public void aPlaylistSaveInProgressAtStartStillShowsTheList() {
        app.getSharedPreferences(Audioplayer_1602277927_6e644bdcf4_PlaylistManager.PREFERENCES, 0).edit()
                .putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        assertEquals(4, list(open()).getAdapter().getItemCount());
    }

    @Test
    public void nextAndPreviousMoveOnlyTheListWhileTheServicePlaysAnotherList() {
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app).addTracks(app,
                R.array.Audioplayer_1602277927_6e644bdcf4_track_files, R.array.Audioplayer_1602277927_6e644bdcf4_track_titles,
                R.array.Audioplayer_1602277927_6e644bdcf4_track_descriptions, R.array.Audioplayer_1602277927_6e644bdcf4_track_types);
        other.id = "another screen";
        audio.setPlaylist(other.build());
        Audioplayer_1602277927_6e644bdcf4 screen = open();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.next).performClick();
        assertNull(runAudioService());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        assertEquals(1, runAudioService().getIntExtra(P + "extra.TRACK_INDEX", -1));
    }
}
