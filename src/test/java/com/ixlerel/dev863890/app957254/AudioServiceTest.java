/*
 * Drives AudioService under Robolectric without a real player or screen. Each test creates the
 * service, hands it a Playlist and sends it commands through onStartCommand, then idles the main
 * looper so the work the service posts actually runs. ShadowMediaPlayer knows each of the three
 * sources as a 1000 ms track, so advancing the looper past that ends a track. A local receiver
 * records every broadcast the service sends, and states() and lastOf() read that record back.
 * setUp rebuilds the service, the playlist and the receiver before each test.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix from which these tests build the service's action, extra and broadcast names, such as
     * P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.ixlerel.dev863890.app957254.";
    private static final String[] URLS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every recorded broadcast in arrival order; it is never cleared within a test, so states()
     * shows the whole history and lastOf() the latest match.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
            // preparing finishes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; anything else the service sends is ignored by
        // the assertions.
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent matches only if the filter lists each of its categories, so this admits
        // broadcasts that carry the default category as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but not yet started; every command reaches it later through
        // start() or a direct onStartCommand call.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Titles A, B and C with types remote, remote and stream; no cached copy exists, so the
        // remote B is expected to count as streaming.
        playlist = new Playlist.PlaylistBuilder("list", "List")
                .addTracks(URLS, new String[]{"A", "B", "C"}, URLS, new String[]{"remote", "remote", "stream"}).build();
    }

    /** Starts the service with a screen's intent for one of its actions and runs what it posts. */
    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means send no index at all, which pause, stop, next and previous use; -1 would still
        // be sent as a real value.
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Calling onStartCommand directly keeps the command on this service instance, and the idle
        // that follows runs the preparation callbacks and broadcasts it posts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // 1001 ms is one past the 1000 ms duration registered in setUp, so the shadow player's
        // completion fires and the service picks the next track by its repeat and shuffle modes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order, so a test can compare the
     * whole sequence as a string such as "[Preparing, Playing]".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest recorded broadcast whose action ends in the given name, or null when none
     * was sent.
     */
    private Intent lastOf(String broadcast) {
        Intent last = null;
        for (Intent intent : received) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playStartsTheIndexedTrackAndBroadcastsIt() {
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        assertTrue(service.isStreaming());
        // Exactly two states: the first play goes from preparing straight to playing, with nothing
        // before it.
        assertEquals("[Preparing, Playing]", states().toString());
        assertNotNull(lastOf("TRACK_CHANGED"));
        assertEquals("B", lastOf("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // "android.title" is the notification's title extra, so the foreground notification names
        // the current track.
        assertEquals("B", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void assetsPlayThroughTheirDescriptorAndCachedCopiesFromTheirFile() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Audioplayer_1602190002_981123889a/playlist_2";
        Playlist screens = builder.addTracks(app, R.array.Audioplayer_1602190002_981123889a_track_files,
                R.array.Audioplayer_1602190002_981123889a_track_titles, R.array.Audioplayer_1602190002_981123889a_track_descriptions,
                R.array.Audioplayer_1602190002_981123889a_track_types).build();
        // The provider records every data source the shadow player is given, so the last entry
        // tells which source the service finally played.
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        service.setPlaylist(screens);
        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Track 0 is played from the app's files through its descriptor, so it does not count as
        // streaming.
        assertFalse(service.isStreaming());

        AudioItem remote = screens.getItem(2);
        assertTrue(remote.isCacheable());
        // The cache map, its directory and the registered map are static, so whatever this test
        // puts there would also be seen by later tests.
        AudioCacheMap.cacheDir = app.getCacheDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File copy = new File(cache.createPath(remote.uri));
        // An empty file stands in as the downloaded copy; setPath and setFlag then register it for
        // the remote track's uri.
        assertTrue(copy.createNewFile());
        cache.setPath(remote.uri, copy.getPath());
        cache.setFlag(remote.uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            start(service.getPlayAction(), 2);
        } finally {
            // Removing the registered map in finally keeps the cached copy from leaking into other
            // tests even if the start fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The data source came from the cached file's path, not from the remote uri.
        assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 1);
        playToEnd();
        assertEquals("C", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals("C", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals("A", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 2);
        playToEnd();
        assertTrue(service.isStopped());
        // After stopping at the end, the service no longer holds a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void shuffledTrackEndsPlayEveryTrackOncePerRound() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 1);
        Set<String> round = new HashSet<>();
        // The title is taken before each end, so three ends starting from B collect the three
        // tracks of one shuffled round.
        for (int i = 0; i < 3; i++) {
            round.add(service.getCurrentItem().title);
            playToEnd();
        }
        assertEquals(3, round.size());
        // After the round, the service is expected to be back on B.
        assertEquals("B", service.getCurrentItem().title);
    }

    @Test
    public void seekPauseResumeAndStop() {
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0);

        start(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Seeking while paused; the idle below delivers the POSITION_CHANGED broadcast with the
        // new position.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, lastOf("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Playing the same index while paused resumes from the seek point instead of restarting
        // the track.
        assertTrue(service.getCurrentPosition() >= 500);

        start(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        // After a stop the position reads -1, while the last POSITION_CHANGED carries 0.
        assertEquals(0, lastOf("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
    }

    @Test
    public void nextAndPreviousMoveTheServicesPlaylist() {
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), -2);
        assertEquals("B", service.getCurrentItem().title);
        start(service.getPreviousAction(), -2);
        // From B, previous goes to A, and a second previous wraps from A to C, the last track.
        start(service.getPreviousAction(), -2);
        assertEquals("C", service.getCurrentItem().title);
    }

    @Test
    public void aStreamThatFailsIsRetriedThenReported() {
        // Setting the data source for C now throws, so every attempt to open the stream fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[2]), new IOException("refused"));
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 2);

        // Three retries are made before the service gives up, stops and broadcasts an error naming
        // the track's title.
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_service_unable_to_play, "C"),
                lastOf("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistReloadsItAndPlaysOnceLoaded() throws Exception {
        // The service already plays a list with id "other", so the play intent below names a list
        // it does not have.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(URLS, new String[]{"X", "Y", "Z"}, URLS, new String[]{"remote", "remote", "stream"}).build());
        start(service.getPlayAction(), 0);
        Intent load = new Intent(P + "Audioplayer_1602190002_981123889a.PlaylistManager.action.LOAD", null, app,
                Audioplayer_1602190002_981123889a_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "list");
        play.putExtra(P + "extra.TITLE", "B");
        // The service can only get list "list" by firing this pending intent, which starts the
        // PlaylistManager with its LOAD action.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Until the list is there, the now-playing text is that of the track that plays.
        assertEquals("X", service.getNowPlayingText());
        assertEquals("X", lastOf("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        // onPlaylistLoaded is static; it hands the list to the service waiting for it, which then
        // plays the requested index 1, B.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals("B", service.getNowPlayingText());
    }

    @Test
    public void aReloadGivesUpOnTheManagersError() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.PLAYLIST_ID", "list");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "prefix.");
        service.onStartCommand(play, 0, 1);
        // The manager's error broadcast is sent before the looper idles, so it is delivered to the
        // service's receiver during the same idle.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("prefix.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.audio_service_playlist_not_available), lastOf("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the service has given up, a list that arrives later is not installed.
        assertNull(service.getPlaylist());
    }
}
