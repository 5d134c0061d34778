/*
 * Holds the suite that every player screen subclass runs, along with the helpers that drive a
 * screen through its views and menus. Started service intents pile up on the application's shadow.
 * open drains them, started takes the next one for a chosen service and runPlayer feeds
 * AudioService's intents to the bound player, so a test must drain earlier intents before it looks
 * for a given one. Row menus are opened by a long press and read from the shown dialog, and their
 * entries are told apart by group id. A subclass returns true from expandable to make settle also
 * run the services the screen started.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs every player screen does, tested on each: its subclass names the screen, its launcher
 * title, its port and its tracks. The real AudioService and AudioCacheService are bound, background
 * tasks run at once, the screen is opened from the launcher and driven through its views and menus,
 * and each test's services are destroyed and servers stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTestBase {
    /**
     * The app's package with a trailing dot, used to build names such as P + "audio.action.PLAY".
     */
    static final String P = "com.ixlerel.dev863890.app957254.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    private final String title;
    /**
     * The port of the local HTTP servers, which also forms the stream and remote addresses.
     */
    private final int port;
    /** The titles and descriptions of the rows of the screen's list. */
    private final String[] tracks;
    private final String[] descriptions;
    /** The rows of its remote file and its live stream, and their addresses. */
    private final int remoteRow;
    private final int streamRow;
    final String remote;
    final String stream;
    /**
     * Every service made through created, destroyed by stopAll.
     */
    private final List<Service> services = new ArrayList<>();
    /**
     * At most one of each server runs per test; they start on demand and are stopped in
     * stopServers.
     */
    private StreamServer streamServer;
    private HttpServer deadServer;
    /**
     * Bound before each test; tests drive these services and read their state directly.
     */
    AudioService player;
    AudioCacheService cache;

    PlayerScreenTestBase(Class<? extends Activity> screenClass, String title, int port, int remoteRow, int streamRow,
            String[] tracks, String[] descriptions) {
        this.screenClass = screenClass;
        this.title = title;
        this.port = port;
        this.remoteRow = remoteRow;
        this.streamRow = streamRow;
        this.tracks = tracks;
        this.descriptions = descriptions;
        stream = "http://localhost:" + port + "/";
        remote = stream + screenClass.getSimpleName() + "_3.wav";
    }

    @Before
    public void bindRealServices() {
        // Async tasks then run inline, so their results are in place when the call that started
        // them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a duration of 90000 ms and no preparation delay, so seeks to
        // 20000, 30000 or 61000 fall inside a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Puts null as the audio_cache.dat map, so no map left over from an earlier test is used.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The player is bound with the START action, which runPlayer later skips.
        player = created(StartApp.bind(new Intent(P + "audio.action.START"), AudioService.class));
        cache = created(StartApp.bind(new Intent(), AudioCacheService.class));
    }

    /** Destroyed services unregister their receivers; stopped servers free their ports. */
    @After
    public void stopAll() {
        // Services are destroyed in creation order. Clearing the list means that a second stopAll,
        // as in downloadedRowsShowItAfterTheAppStartsAgain, destroys nothing twice.
        for (Service service : services) {
            service.onDestroy();
        }
        services.clear();
        stopServers();
    }

    /** True when the screen's arrays name a podcast feed: its PlaylistManager then loads, expands and saves the list. */
    boolean expandable() {
        // This decides whether settle runs the started services and whether the options menu must
        // offer refresh.
        return false;
    }

    @Test
    public void trackListShowsTheTracksOfItsArrays() {
        Activity screen = open();
        assertEquals(title, screen.getTitle().toString());
        // Each row title is read after scrolling the row into view, since the list only binds rows
        // that are laid out.
        assertEquals(tracks.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(tracks[i], text(row(screen, i), R.id.row_title));
        }
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        Activity screen = open();
        // Tapping the second row shows, through TRACK_INDEX 1, that the tap plays the row's own
        // index and not the first one.
        StartApp.tap(screen, tracks[1]);
        Intent play = runPlayer();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(player.isPlaying());
        assertEquals(tracks[1], player.getCurrentItem().title);
        assertEquals(tracks[1], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void transportButtonsAndSeekBarDriveThePlayer() {
        Activity screen = open();
        // With no track chosen, play starts at the first track, which next and previous then move
        // from.
        screen.findViewById(R.id.play).performClick();
        assertEquals(P + "audio.action.PLAY", runPlayer().getAction());
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        assertEquals(P + "audio.action.PAUSE", runPlayer().getAction());
        assertTrue(player.isPaused());
        screen.findViewById(R.id.next).performClick();
        assertEquals(P + "audio.action.NEXT", runPlayer().getAction());
        assertEquals(tracks[1], player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        assertEquals(P + "audio.action.PREVIOUS", runPlayer().getAction());
        assertEquals(tracks[0], player.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(player.getDuration(), seekBar.getMax());
        // Called as a user drag would call it, with fromUser set to true; 61000 ms shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61000, player.getCurrentPosition());
        assertEquals("1:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreShownAndKept() {
        Activity screen = open();
        // Each indicator tap moves its mode one step and confirms it with a toast: shuffle turns
        // on, and repeat goes to the one-track mode.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Shown and kept: a screen opened again shows the same modes in its menu, and plays in them.
        Activity again = open();
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        // Only an expandable list offers a refresh.
        assertEquals(expandable(), menu.findItem(R.id.refresh) != null);
        // Playing from the new screen must keep the modes rather than reset them.
        row(again, 0).performClick();
        runPlayer();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Menu entries set a mode directly instead of cycling through the modes.
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackListenedToOrTheRow() {
        Activity screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // With nothing played, the text is the generic line.
        assertEquals("Listening to Audio Player", send.getStringExtra(Intent.EXTRA_TEXT));

        StartApp.tap(screen, tracks[0]);
        runPlayer();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, tracks[0]),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 is the row menu's share. For the remote row, the file's address follows the
        // title.
        choose(screen, 4, remoteRow);
        assertEquals("Listening to " + tracks[remoteRow] + " " + remote,
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Activity screen = open();
        // With nothing current, the menu entry is still handled, but it only shows a toast.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndDescription() {
        // Every file-descriptor source maps to the data source "asset", so bundled tracks, which
        // are read through descriptors, all find the metadata registered under it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity screen = open();
        choose(screen, 6, 0);
        Dialog info = infoDialog();
        assertEquals(tracks[0], text(info, R.id.title_text));
        assertEquals("The Ringers", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // No album tag was registered, so the album view is hidden and text returns null.
        assertNull(text(info, R.id.album_text));
        assertEquals(descriptions[0], text(info, R.id.description_text));
        // A bundled track has no stream status, so the status view stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() throws Exception {
        // Puts a StreamServer on the screen's port to answer the status request made for the info
        // dialog.
        serveStream();
        Activity screen = open();
        choose(screen, 6, streamRow);
        Dialog info = infoDialog();
        String separator = System.getProperty("line.separator");
        // The title is the row title, two line separators, and then the song the server reports.
        assertEquals(tracks[streamRow] + separator + separator + "440 Hz tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + separator));
        // The status text begins with "Stream is online" and ends with the bitrate line, here for
        // 128.
        assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals(descriptions[streamRow], text(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        // Every path answers 404, and the counter records each request.
        AtomicInteger asked = serveNotFound();
        Activity screen = open();
        choose(screen, 6, streamRow);
        Dialog info = infoDialog();
        assertEquals(tracks[streamRow], text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The first info dialog asked the server once.
        assertEquals(1, asked.get());

        info.cancel();
        // Opening the info again sends no new request, because the missing status page is
        // remembered, so the counter stays at 1.
        choose(screen, 6, streamRow);
        assertEquals(tracks[streamRow], text(infoDialog(), R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoWithNoTrackPendingClosesWithAToast() {
        Activity screen = open();
        // Shown by id without choosing a row first, so no track is pending; the screen drops the
        // dialog and shows a toast.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Play, track info and share; the ringtone, notification and alarm flags are off, so not those. */
    @Test
    public void rowMenuOffersTrackInfoAndShareButNoSoundEntriesWhileItsFlagsAreOff() {
        // In menu order, the group ids are 14 play, 6 track info and 4 share, as the other tests
        // use them.
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : rowMenu(open(), 0)) {
            groups.add(item.getGroupId());
        }
        assertEquals(Arrays.asList(14, 6, 4), groups);
    }

    @Test
    public void rowMenuDownloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        // The server must be up so the downloader can fetch the remote file.
        serveStream();
        Activity screen = open();
        // Group 12 queues a download into the cache that does not autoplay.
        choose(screen, 12, remoteRow);
        // started skips other service intents until it reaches the first one for FileDownloader.
        Intent download = started(FileDownloader.class, null);
        assertEquals(remote, download.getStringExtra(P + "extra.FROM_URI"));
        // The default here is true, so false shows the extra was set.
        assertFalse(download.getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        assertEquals(app.getString(R.string.row_status_queued), text(row(screen, remoteRow), R.id.row_status));

        // The download runs synchronously by calling onHandleIntent on a downloader created here,
        // which is then destroyed after the test.
        created(Robolectric.buildService(FileDownloader.class).create().get()).onHandleIntent(download);
        idle();
        assertEquals("Downloaded", rowStatus(screen, remoteRow));
        // The copy lives in the cache directory under the item's file name.
        File copy = new File(cache.getCacheDirPath(), cache.getCacheItem(remote).fileName);
        assertTrue(copy.exists());

        // Group 19 deletes the copy: the status clears, the flag drops and the file is removed.
        choose(screen, 19, remoteRow);
        assertEquals("", rowStatus(screen, remoteRow));
        assertFalse(cache.hasItemFlag(remote));
        assertFalse(copy.exists());
    }

    @Test
    public void rowMenuDownloadsAndPlaysAndCancels() throws Exception {
        Activity screen = open();
        // Group 11 starts a download that plays when done.
        choose(screen, 11, remoteRow);
        Intent download = started(FileDownloader.class, null);
        assertEquals(remote, download.getStringExtra(P + "extra.FROM_URI"));
        // The default here is false, so true shows that autoplay was asked for.
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The autoplay pending intent wraps a play intent for this row. It carries this screen's
        // playlist id, its manager prefix and a pending LOAD intent for its PlaylistManager.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(remoteRow, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(screenClass.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(managerPrefix(), play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        assertEquals(P + screenClass.getSimpleName() + ".PlaylistManager.action.LOAD",
                shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent().getAction());

        // Group 13 sends the downloader the CANCEL action for the same address.
        choose(screen, 13, remoteRow);
        assertEquals(remote, started(FileDownloader.class, P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloadedRowsShowItAfterTheAppStartsAgain() throws Exception {
        serveStream();
        choose(open(), 12, remoteRow);
        created(Robolectric.buildService(FileDownloader.class).create().get()).onHandleIntent(started(FileDownloader.class, null));
        idle();
        // The app ends with its cache index saved; started again, it holds no index until that is loaded.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // Runs the started save so the index is written before the services are torn down.
        StartApp.runStartedServices();
        // Destroying and rebinding the services, then launching again, repeats an app start with
        // the saved index.
        stopAll();
        bindRealServices();
        Activity screen = (Activity) StartApp.tap(StartApp.launch(), title);
        // The index is read on AudioCacheLoader's worker, here once the screen has drawn its rows.
        Intent load = null;
        List<Intent> others = new ArrayList<>();
        // The first AudioCacheLoader intent is held back and all the others are started, so the
        // rows draw before the index loads.
        for (Intent intent; (intent = next()) != null; ) {
            if (load == null && intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) load = intent;
            else others.add(intent);
        }
        for (Intent intent : others) app.startService(intent);
        settle();
        // Before the load, the row shows no status.
        assertEquals("", rowStatus(screen, remoteRow));
        // Running the held load makes the row show its copy again.
        created(Robolectric.buildService(AudioCacheLoader.class).create().get()).onHandleIntent(load);
        idle();
        assertEquals("Downloaded", rowStatus(screen, remoteRow));
    }

    /** The prefix of the screen's PlaylistManager actions, as the manager gives it. */
    private String managerPrefix() throws Exception {
        // Finds a public no-argument method on ScreenName_PlaylistManager whose name ends in
        // "Prefix" and calls it with a null receiver, since it is static.
        for (Method method : Class.forName(screenClass.getName() + "_PlaylistManager").getMethods()) {
            if (method.getName().endsWith("Prefix") && method.getParameterCount() == 0) {
                return (String) method.invoke(null);
            }
        }
        throw new AssertionError("no prefix");
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsTheCurrentTrack() {
        Activity screen = open();
        // Group 14 plays row 0.
        choose(screen, 14, 0);
        Intent play = runPlayer();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(player.isPlaying());
        // Pause and stop act only on the current track.
        select(screen, 16, 1);
        select(screen, 17, 1);
        // Row 1 is not the current track, so pause and stop on it start nothing and leave playback
        // running.
        assertNull(next());
        assertTrue(player.isPlaying());
        choose(screen, 16, 0);
        // Group 16 pauses the current row, and the row's status then shows Paused.
        assertEquals(P + "audio.action.PAUSE", runPlayer().getAction());
        assertTrue(player.isPaused());
        assertEquals("Paused", text(row(screen, 0), R.id.row_status));
        player.seekTo(30000);
        // Idling lets the screen take in the new position before the rewind.
        idle();
        // Group 18 rewinds the paused current track to 0.
        choose(screen, 18, 0);
        assertEquals(0, player.getCurrentPosition());
        // Group 15 plays the track again.
        choose(screen, 15, 0);
        runPlayer();
        assertTrue(player.isPlaying());
        // Group 17 stops the current track.
        choose(screen, 17, 0);
        assertEquals(P + "audio.action.STOP", runPlayer().getAction());
        assertTrue(player.isStopped());

        // Rewinding a track that is not playing forgets the position kept for it.
        cache.setItemValue(remote, 5000);
        // select sends the entry without opening the row's menu.
        select(screen, 18, remoteRow);
        assertEquals(0, cache.getCacheItem(remote).value);
    }

    @Test
    public void thePausedRowsEntryResumesWhereItPaused() {
        Activity screen = open();
        choose(screen, 14, 0);
        runPlayer();
        choose(screen, 16, 0);
        runPlayer();
        player.seekTo(20000);
        // While the track is paused, the play entry (group 15) is titled Resume.
        MenuItem resume = entry(rowMenu(screen, 0), 15);
        assertEquals("Resume", resume.getTitle().toString());
        screen.onContextItemSelected(resume);
        runPlayer();
        assertTrue(player.isPlaying());
        // Where it was (and a frame or two on), not from the start.
        assertTrue(player.getCurrentPosition() >= 20000 && player.getCurrentPosition() < 21000);
    }

    @Test
    public void thePausedTimeBlinksUntilTheScreenCloses() {
        // Built directly so the controller can take it through to destroy.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        settle();
        controller.get().findViewById(R.id.play).performClick();
        runPlayer();
        controller.get().findViewById(R.id.pause).performClick();
        runPlayer();
        View time = controller.get().findViewById(R.id.time_current);
        // The visibility is recorded, and after one 500 ms tick it must have flipped.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());
        controller.pause().stop().destroy();
        // After destroy the blinking has stopped, so another tick leaves the visibility as it was.
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndARotationLeavesItPlaying() {
        // The extra AutoPlayTrack with value 1 makes the screen play row 1 when it opens.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
                new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
        settle();
        runPlayer();
        assertEquals(tracks[1], player.getCurrentItem().title);
        player.seekTo(20000);
        // Recreating the screen, as a rotation does, keeps the same intent, so the screen must not
        // play the track from the start again.
        controller.recreate();
        settle();
        runPlayer();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 20000);
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void listPositionModesAndOpenInfoDialogSurviveRecreationAndRestart() {
        // The remote file can't be read: its info shows what the list holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        settle();
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(3);
        idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first position above 0 shows that the scroll moved the list.
        assertTrue(first > 0);
        // Group 6 on the remote row opens the info dialog that must survive. The remote file can't
        // be read, so the dialog shows the list's title and description.
        select(controller.get(), 6, remoteRow);

        controller.recreate();
        settle();
        // Android shows the managed dialog again on the recreated screen; Robolectric keeps none, so this does.
        controller.get().showDialog(2);
        Dialog info = infoDialog();
        assertEquals(tracks[remoteRow], text(info, R.id.title_text));
        assertEquals(descriptions[remoteRow], text(info, R.id.description_text));
        list = controller.get().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(optionsMenu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(controller.get()).findItem(R.id.repeat_mode_single).isChecked());

        // A stop and restart without recreation must keep the dialog showing and keep the scroll
        // position and modes.
        controller.pause().stop().restart().start().resume();
        settle();
        assertTrue(infoDialog().isShowing());
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(optionsMenu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
        // Drains the intents queued so far, so that started finds the one the play button sends.
        while (next() != null) { }
        controller.get().findViewById(R.id.play).performClick();
        assertEquals(P + "audio.action.PLAY", started(AudioService.class, null).getAction());
    }

    @Test
    public void upLeadsToTheLauncher() {
        Activity screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A service the test created, destroyed after it. */
    <T extends Service> T created(T service) {
        // Registers the service and returns it, so a test can create and use it in one expression.
        services.add(service);
        return service;
    }

    void serveStream() throws Exception {
        // Kept so that stopServers can stop it after the test.
        streamServer = new StreamServer(port);
    }

    /** A server with no status page (404 at every path) on the screen's port; counts the requests. */
    AtomicInteger serveNotFound() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A backlog of 0 lets the system choose its default.
        deadServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        deadServer.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        deadServer.start();
        return asked;
    }

    void stopServers() {
        if (streamServer != null) streamServer.stop();
        // stop(0) closes the server without waiting for open exchanges.
        if (deadServer != null) deadServer.stop(0);
        // Nulled so that a later call, such as the @After one following a test's own stopAll,
        // stops nothing twice.
        streamServer = null;
        deadServer = null;
    }

    /** Opens the screen from the launcher, as a user does; forgets the services it started. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open() {
        // Taps the launcher row with this screen's title, which starts the screen.
        T screen = (T) StartApp.tap(StartApp.launch(), title);
        settle();
        // Drains the services the screen started, so that later lookups see only what the test's
        // own actions send.
        while (next() != null) { }
        return screen;
    }

    /** Runs posted work; on an expandable screen, then the jobs it started on its PlaylistManager, as the manager's worker does. */
    void settle() {
        // The main looper runs first so the screen posts its work; expandable screens then also
        // run the services it started.
        idle();
        if (expandable()) {
            try {
                StartApp.runStartedServices();
            } catch (Exception e) {
                // The checked exception becomes an assertion error, so callers need no throws
                // clause.
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Runs every task on the main looper that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        // Pops the oldest started service intent, or returns null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** The next intent the app started for this service, with this action if one is given (others are skipped). */
    Intent started(Class<?> service, String action) {
        // Intents that do not match are consumed and lost, so a search for one service drops the
        // others queued before it.
        for (Intent intent; (intent = next()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the intents the screen started to the bound AudioService, as Android would; returns the last. */
    Intent runPlayer() {
        Intent last = null;
        // Each AudioService intent is handed to the player, and the looper runs before the next
        // one, so intents act in the order they were sent. START intents are skipped because the
        // player was bound with one already.
        for (Intent intent; (intent = started(AudioService.class, null)) != null; ) {
            if (!intent.getAction().equals(P + "audio.action.START")) {
                player.onStartCommand(intent, 0, 1);
                idle();
                last = intent;
            }
        }
        // Null when no AudioService intent other than START was waiting.
        return last;
    }

    /** Selects a row-menu entry as the list makes it: item id = row, group id = action. */
    static void select(Activity screen, int group, int row) {
        // No long press is made, so this can send entries the row's menu would not offer, such as
        // pause on a track that is not current.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
    }

    /** Selects the entry of this group from the row's menu, which must offer it. */
    static void choose(Activity screen, int group, int row) {
        MenuItem item = entry(rowMenu(screen, row), group);
        // entry gives null when the row lacks the group, and the message then names both the row
        // and the group.
        assertTrue("row " + row + " offers group " + group, item != null);
        screen.onContextItemSelected(item);
        idle();
    }

    /** The row, scrolled into view as the user scrolls to it. */
    static View row(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolls first because findViewHolderForAdapterPosition gives null for a row that is not
        // laid out.
        list.scrollToPosition(row);
        idle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    static String rowStatus(Activity screen, int row) {
        return ((TextView) row(screen, row).findViewById(R.id.row_status)).getText().toString();
    }

    /** The entries of a row's context menu, opened by a long press as the user does. */
    static List<MenuItem> rowMenu(Activity screen, int row) {
        row(screen, row).performLongClick();
        idle();
        // The context menu shows as an AlertDialog whose list adapter holds the MenuItems
        // themselves.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            entries.add((MenuItem) items.getAdapter().getItem(i));
        }
        // Dismissed so the menu does not stay open and a later getLatestDialog call finds the
        // dialog that follows.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    static MenuItem entry(List<MenuItem> menu, int group) {
        for (MenuItem item : menu) {
            if (item.getGroupId() == group) return item;
        }
        return null;
    }

    /** The options menu as the screen creates and prepares it. */
    static Menu optionsMenu(Activity screen) {
        // A PopupMenu supplies an empty menu to fill. Create is called before prepare, as Android
        // does, so checked states set in prepare show.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The shown track-info dialog. */
    static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A title_text view shows that the latest dialog is the track-info one and not a row menu.
        assertNotNull(dialog.findViewById(R.id.title_text));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a visible view, or null. */
    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A hidden view gives null, so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String text(Dialog dialog, int id) {
        // Searches the dialog window's whole view tree, where the track-info fields sit.
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String text(Activity screen, int id) {
        // Searches the screen's whole window, so views outside the content area, such as the
        // player bar, are found too.
        return text(screen.getWindow().getDecorView(), id);
    }
}
