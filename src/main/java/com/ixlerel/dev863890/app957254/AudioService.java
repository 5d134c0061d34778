/*
 * Playback service. Screens bind to it for status and start it with PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT intents. A PLAY naming a playlist it lacks starts a wait: it sends the caller's load
 * PendingIntent and plays once a PlaylistManager reports that playlist to the static callbacks,
 * which reach the live instance through runningService on the main thread. Every track goes
 * through playCurrent, which builds a fresh MediaPlayer and prepares it asynchronously. The
 * prepared, completion and error callbacks then drive the state, which setState mirrors into the
 * playlist, the broadcasts and the foreground notification.
 */
package com.ixlerel.dev863890.app957254;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: bundled assets, cached copies, remote files and streams.
 * Bound by the player screens (onBind gives a ServiceBinder) and started with their actions;
 * every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and the playlist's playbackState mirrors
     * every change.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev863890.app957254.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * These are extra attempts after a streamed track's first failure, so a stream gets up to four
     * tries in all.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Set in onCreate and cleared in onDestroy, this lets the static playlist callbacks reach the
     * live service; they read it only on the main thread.
     */
    private static AudioService runningService;

    /** Failed starts of a streamed track retried so far; a screen sets it to 0 when it hands over a list. */
    public int retryCount;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Each start intent that carries this extra updates it, and every state broadcast sends it so
     * screens can tell which player a state is for.
     */
    private int playerType;
    /**
     * The current track's title, else its uri, else empty; it is used in the broadcasts, the
     * notification and the error message.
     */
    private String nowPlayingText = "";

    // A PLAY for a playlist the service lacks waits here until its manager has loaded it.
    private boolean autoPlay;
    /**
     * This is non-null only while waiting, and the static callbacks match incoming playlists
     * against it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Sent to have the playlist loaded, and sent again when the playlist is reported as expanded.
     */
    private PendingIntent pendingLoadIntent;
    /**
     * Registered only while waiting on a manager that gave a prefix; stopWaiting unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    /** A PlaylistManager loaded a saved playlist: a running service waiting for it plays it. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper keeps the service's fields on the main thread, whatever
        // thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist with another id, or one that arrives when nothing waits, is ignored.
                if (runningService != null && playlist != null && playlist.id != null
                        && playlist.id.equals(runningService.pendingPlaylistId)) {
                    runningService.adoptPendingPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A PlaylistManager expanded this playlist (and saves it next): a running service waiting for
     * it asks that manager to load it again.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null && playlist != null && playlist.id != null
                        && playlist.id.equals(runningService.pendingPlaylistId)) {
                    // Adoption then happens through the reload's onPlaylistLoaded callback.
                    runningService.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stopWaiting also unregisters the manager error receiver, which would otherwise outlive
        // the service.
        releasePlayer();
        stopWaiting();
        stopForeground(true);
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any action may carry a new player type; without the extra the previous one stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // When previous() or next() returns false, nothing changes.
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service by
        // itself.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; a track already playing goes on. */
    public void setPlaylist(Playlist playlist) {
        // Only the reference changes; the running MediaPlayer and currentItem stay until the next
        // playCurrent.
        this.playlist = playlist;
        if (playlist != null) {
            // The service's state is copied into the new list, so its view of playback is current.
            playlist.playbackState = state;
        }
    }

    /** false drops the play the service would start once a playlist it waits for arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Turning auto-play on does not start a wait; only a PLAY that names a missing playlist
        // does.
        if (!autoPlay) {
            stopWaiting();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player (playing or paused). */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track plays from its URL, not from an asset or a cached copy. */
    public boolean isStreaming() {
        // A paused track still counts. Stopped overrides the flag left over from the last track.
        return state != PlaybackState.Stopped && streaming;
    }

    public int getCurrentPosition() {
        // Returns -1 while Preparing or Stopped, when player may not be ready or may be null.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        // Returns null once stopped, although currentItem still holds the last track.
        return state != PlaybackState.Stopped ? currentItem : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        // This does nothing unless a track is loaded, and the position broadcast goes out without
        // waiting for the seek to finish.
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    private void play(Intent intent) {
        // -1 means the caller gave no index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a playlist the service does not hold starts a wait; one naming the held
        // playlist, or none, plays from it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: paused at track 2, a PLAY with index 2 or -1 resumes, while index 3 starts
        // track 3 from the beginning.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current track when that is valid, and otherwise
            // to the first one.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
        stopSelf();
    }

    /** Starts the playlist's current track: an asset, the cached copy of a remote file, or its URL. */
    private void playCurrent() {
        // Releasing first means callbacks from the old player no longer match the player field and
        // are ignored.
        releasePlayer();
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        // Example: an empty title with uri "a.mp3" shows "a.mp3".
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : (item.uri != null ? item.uri : "");
        // Screens hear of the new track before preparation, so they update even if it then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only REMOTE items check the cache; a STREAM always plays from its URL.
            final String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder in the assets.
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer has taken the descriptor by the time setDataSource returns, so it is
                // closed here.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                // The flag is set before setDataSource, so a failure while setting a remote source
                // still counts as a stream and is retried.
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same retry-or-report path as player errors, and since mp is
            // the current player they are not ignored.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The downloaded copy the AudioCacheService keeps for this URL, or null. */
    private static String getCachedPath(String url) {
        // Only the map registered under audio_cache.dat is consulted; without it the URL is
        // streamed.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && cache.hasItemFlag(url)) {
            final String path = cache.getPath(url);
            // An item flagged as cached whose file has vanished falls back to streaming.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that was already replaced or released are ignored.
        if (mp != player) {
            return;
        }
        // A successful start resets the stream retry budget.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC tells the playlist the track ended by itself. When there is no next track the
        // service stops entirely, which also ends it.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /** A stream that fails to start is tried again up to MAX_RETRIES times; otherwise ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
        // Example: a stream that keeps failing is retried as retryCount goes 0 to 1, 1 to 2 and 2
        // to 3. The fourth failure, at 3, is reported.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            final String title = nowPlayingText;
            stop();
            final Intent intent = new Intent(BROADCAST_ERROR);
            // The message names the failed track through the title captured above.
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, title));
            broadcast(intent);
        }
        return true;
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Any earlier wait and its receiver are dropped first, so only the newest PLAY is
        // honoured.
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A wait always means playing on arrival, until setAutoPlay(false) cancels it.
        autoPlay = true;
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The manager's ERROR (loading or expanding failed) gives the wait up.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    final Intent error = new Intent(BROADCAST_ERROR);
                    error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_playlist_not_available));
                    broadcast(error);
                }
            };
            // The receiver listens for "<prefix>broadcast.ERROR". Without a prefix, the wait ends
            // only when the playlist arrives, auto-play is turned off, or the load intent is
            // cancelled.
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        try {
            if (pendingLoadIntent != null) {
                // Without a load intent nothing is requested, and the service waits for a manager
                // to report the playlist on its own.
                pendingLoadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never load the list, so the wait ends without a
            // broadcast.
            stopWaiting();
        }
    }

    private void adoptPendingPlaylist(Playlist loaded) {
        // These are copied before stopWaiting clears the pending fields and autoPlay.
        final int index = pendingIndex;
        final boolean play = autoPlay;
        stopWaiting();
        setPlaylist(loaded);
        if (play) {
            // An index that is invalid in the loaded list starts at the first track.
            loaded.setCurrentIndex(loaded.isValidIndex(index) ? index : 0);
            playCurrent();
        }
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        autoPlay = false;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Every transition, repeated ones included, is broadcast and refreshes the notification.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    /** Shown (in the foreground) while a track is loaded; gone once stopped. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // stopForeground(true) removes the notification; the service itself keeps running
            // until stopSelf.
            stopForeground(true);
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating an existing channel again is
        // allowed, so this runs on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.audio_service_notification_icon)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the screen that built it.
            final Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update replaces the extras of one
            // shared PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Calling this again with the same id updates the notification already shown.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers' filters must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
