package com.ixlerel.dev863890.app957254;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1602191545_d3e4adbd63 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        TrackInfoScreen {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, well under the int limit of about 2.1 billion, so the
     * int product does not overflow before it widens to long. It is the maximum playlist age
     * passed to the manager on a normal load.
     */
    private static final long ONE_DAY_MILLIS = (1000 * 60 * 60 * 24);

    /**
     * Managed dialog ids. DIALOG_PROGRESS is shown while a track's details are fetched, and
     * preparing it starts the fetch; DIALOG_TRACK_INFO replaces it when the details arrive.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from 1, 2 and 3, which double as permission request codes and sound types.
     */
    private static final int WRITE_REQUEST_CODE = 50;

    private static boolean isFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Null until the service binding connects, and cleared in onDestroy. onServiceDisconnected
     * clears only serviceBound, so this reference keeps its last value after a disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache binding connects. Context-menu actions that need it fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so no sync runs after
     * the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is written to the saved state only while the dialog is
     * showing, so a restore without it reads the default 0 and starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts survive recreation through the saved state, so a dialog that was open
     * can be rebuilt without fetching again. An empty or null text hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a fetch is pending; it is saved as a
     * parcelable so that onCreate treats a pending fetch like an open info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. It is kept so that cancelling the progress dialog, or onDestroy, can
     * stop it.
     */
    LoadTask trackInfoLoader;
    /**
     * A live stream whose URL equals this value skips the metadata fetch and shows only its basic
     * info. volatile makes writes visible across threads; it is saved under the key
     * "LastBad7Html".
     */
    volatile String streamWithoutStatus;
    /**
     * True when the track arrays describe a playlist that the playlist manager has to expand. It
     * switches onCreate, onRestart and onStop to the manager route.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available. Each
     * place that acts on it clears it afterwards.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Both dismissal paths set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the adapter. On connect it may be replaced by the service's own
     * playlist when the contents match, and the manager broadcasts replace it with newly loaded or
     * expanded playlists.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate resolves it once, and the share fallbacks use it for the
     * app name.
     */
    int appNameRes = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the playlist position, carried
     * across permission dialogs and the system settings screen. -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Used as defaults until applyToolbarColors reads the toolbar theme. Primary tints the active
     * controls and secondary the inactive mode indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set on connect; bindingPending covers the gap between bindService and the
     * connection. onStart checks both so that it never issues a second bind.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Feature switches: they decide both which context-menu entries buildContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick; it decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it, such as the
     * track-info results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
     * playlist and the service are ready, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binderObj) {
            // The binder hands back the service through serviceRef. The UI is refreshed first so
            // the controls show the service's state before the playlists are reconciled.
            audioService = (AudioService) ((ServiceBinder) binderObj).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist makes the current time blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                // Three cases: a non-empty service playlist with the same contents is adopted, so
                // both sides share one instance; an empty or null service playlist receives ours;
                // a different non-empty one is left alone, so whatever the service is playing
                // keeps going.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter playlist and the service playlist have the same contents.
                        playlist = servicePlaylist;
                        // The retry count and the service's own auto-play are cleared before this
                        // screen drives playback.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Apply our (adapter) playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index wins over autoStartPending. Both flags are cleared
                // after either play, so one connection starts at most one track.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // The playlist may have just been swapped for the service's, so the shuffle and repeat
            // indicators are redrawn last.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binderObj) {
            // The cache is given its current file and this screen's own cache file before the sync
            // task starts, so the sync reads the cache after both calls. The task's activity field
            // is set before execute, because doInBackground reads everything through it.
            audioCache = (AudioCacheService) ((ServiceBinder) binderObj).serviceRef.get();
            cacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadMergeAndDelete("Audioplayer_1602191545_d3e4adbd63_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1602191545_d3e4adbd63.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The request belonged to the lost service, so it is dropped with it.
            cacheRequest = null;
        }
    };

    // Makes the current time label blink while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies the current flag and then flips it. Starting with the flag false,
            // the first tick hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Redraws the seek bar and the current time from the service, then schedules itself
            // again 1000 ms later only while the service is playing. The chain ends on its own
            // once playback stops or pauses.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then falls back to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602191545_d3e4adbd63_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered with the local broadcast manager, so they get only broadcasts
        // sent inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1602191545_d3e4adbd63_activity_title);
        // The transport controls are inflated into the stub. NO_ID as the inflated id keeps the id
        // from the inflated layout, and the stub is hidden when inflation yields nothing.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        // All transport buttons and both indicators use this activity's onClick, which dispatches
        // on the view id.
        if (this.playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself, so
        // updates need no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }
        boolean trackInfoPending;
        // A recreated screen restores the track-info texts, the spinner and refresh-item flags,
        // expandability and the status line. statusText is pushed to the title view at once so the
        // bar shows the old text before the service reconnects.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            streamWithoutStatus = savedInstanceState.getString("LastBad7Html");

            // A pending fetch counts as track info pending even when the dialog was not yet
            // showing.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the screen, for example
        // after rotation, does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // Check if the manager is already loading or expanding a playlist.
        if (!Audioplayer_1602191545_d3e4adbd63_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602191545_d3e4adbd63_track_types,
                    R.array.Audioplayer_1602191545_d3e4adbd63_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
            }
            else {
                // Not expandable. Build the playlist from the track resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1602191545_d3e4adbd63/playlist_5";
                Playlist.PlaylistBuilder trackBuilder =
                        builder.addTracks(this, R.array.Audioplayer_1602191545_d3e4adbd63_track_files,
                                R.array.Audioplayer_1602191545_d3e4adbd63_track_titles,
                                R.array.Audioplayer_1602191545_d3e4adbd63_track_descriptions,
                                R.array.Audioplayer_1602191545_d3e4adbd63_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        }
        else {
            // The manager is already busy, so no new request is sent. A fresh start still works
            // out expandability for the refresh item, and an expansion in progress restarts the
            // spinner, or defers it until the menu exists.
            if (savedInstanceState == null) {
                // Not being recreated: determine if the playlist is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1602191545_d3e4adbd63_track_types,
                        R.array.Audioplayer_1602191545_d3e4adbd63_track_files);
            }
            if (Audioplayer_1602191545_d3e4adbd63_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastDisplayRotation = disp.getRotation();
        }
        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int textColor) {
        // -1 resolves the primary color from the toolbar theme and keeps the current value when no
        // theme is found. ARGB colors are ints, so opaque white (0xFFFFFFFF) is also -1 and takes
        // the theme path.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        }
        else {
            primaryColor = textColor;
        }
        // Secondary starts as a copy of primary and is replaced only when the toolbar theme
        // resolves; getSecondaryTextColor is passed primary as well.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
        }

        // Primary tints the play, pause, previous and next buttons and the title and time labels.
        // Secondary tints only the shuffle and repeat indicators, which updateShuffleIndicator and
        // updateRepeatIndicator later retint by mode.
        ImageView playButtonImage = findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        TextView timeLabel = findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(primaryColor);
        }
        ImageView prevButtonImage = findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorImage = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            shuffleIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImage = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalLabel = findViewById(R.id.time_total);
        if (timeTotalLabel != null) {
            timeTotalLabel.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // A swatch color of -1 leaves the controls background as it is; the text color is passed
        // on either way, so -1 there also falls back to the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsBar = findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantTextColor);
    }

    private static String getAudioEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding is skipped while already bound or while a bind is still in flight. The four
     * receivers are registered here and unregistered in onStop, one registration per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from preferences on each start; the bind intent below always
        // carries 0 as its player-type extra.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent bindIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected
            // arrives later on the main thread.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, and onStop nulls the field after
        // unregistering, which gives exactly one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever service state is known now. The full reconcile happens
        // when the binding connects.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable route reacts when the screen comes back: an EXPANDED status asks for
        // a fresh expansion, SAVED loads the saved file with the one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1602191545_d3e4adbd63_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so restoreListPosition
        // finds the latest scroll position.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless the playlist manager is still busy with it.
        if (playlistExpandable && !Audioplayer_1602191545_d3e4adbd63_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, because bindService was already called
        // with this connection.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped here, so the next start looks them up again. A null
        // trackTitleView also makes updatePlayerUi refresh the status text from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch so its result does not arrive after the screen is gone.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        // A paused track leaves the time blinking; it ends with the screen.
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when present, and onCreate treats its presence as a
        // pending fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", streamWithoutStatus);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the track arrays. Its result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
        Intent expandIntent = new Intent(
                "com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1602191545_d3e4adbd63_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The folder and id must match the builder in onCreate, so both routes produce a playlist
        // with the same identity.
        builder.folder = "Audioplayer_1602191545_d3e4adbd63/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager receives the starting playlist through a static setter before the intent is
        // sent, so it is in place when the service handles the request.
        Audioplayer_1602191545_d3e4adbd63_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1602191545_d3e4adbd63_track_files);
        expandIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1602191545_d3e4adbd63_track_titles);
        expandIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1602191545_d3e4adbd63_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1602191545_d3e4adbd63_track_types);
        String filename = "Audioplayer_1602191545_d3e4adbd63_playlist.json";
        expandIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", filename);
        // SAVE_AFTER_EXPANDING asks the manager to save after expanding, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist itself.
        expandIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void updatePlaylistAdapter() {
        // The adapter is created once and then only given the new playlist, so the list keeps its
        // adapter across reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1602191545_d3e4adbd63);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The saved scroll position is reapplied after each playlist change.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // || binds more loosely than &&: a stopped service always plays, and a paused one
                // plays only when it holds a different playlist. For example, a service paused on
                // this same playlist keeps its place, and the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSameAsPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoStartPending) {
                    return;
                }
                boolean isSameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameAsPlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The index is moved even when no service is bound, so the list highlights the choice.
        // Nothing is sent unless the adapter returns an item at that position and a service is
        // known.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The play command goes through startService, so playback keeps running after this
            // screen unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the title view makes updatePlayerUi take the new track's now-playing text.
            trackTitleView = null;
            // Without a live binding, the same play intent is used to bind again, and
            // onServiceConnected then redraws the controls.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Private preference file shared by both mode setters and getters; the list position is
        // kept separately in the activity's own preferences.
        return getSharedPreferences("com.ixlerel.dev863890.app957254.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its enum name
     * under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new value right
     * away. An empty or null toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens only when switching to SHUFFLE; SEQUENTIAL just records the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from ours. When it is
            // the same instance adopted on connect, it keeps the order just produced; with no
            // local playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a value whenever the preferences exist, OFF when nothing was
        // stored, so the playlist and service fallbacks apply only when getPlayerPreferences
        // returns null. Example: nothing stored and a playlist in ALL_TRACKS still gives OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: the stored value, or SEQUENTIAL when nothing was
        // stored, beats the playlist and the service.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences saved = getPlayerPreferences();
        // valueOf throws IllegalArgumentException when the stored string is not a constant name,
        // so only names written by setRepeatMode are expected here.
        return saved != null ? Playlist.RepeatMode.valueOf(saved.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences saved = getPlayerPreferences();
        return saved != null ? Playlist.ShuffleMode.valueOf(saved.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Restore the position of the list
        SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
        if (saved != null) {
            int restoredPosition = saved.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredPosition);
            }
        }
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, for example on an empty list, and
            // is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
            if (saved != null) {
                SharedPreferences.Editor editor = saved.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored next to the
                        // list position in one commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for the manager route. A spinner requested before the menu
        // existed starts as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the current modes each time the
        // menu opens. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSub = shuffleModeItem.getSubMenu();
            if (shuffleModeSub != null) {
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem shuffleModeSelectedItem = shuffleModeSub.findItem(selectedId);
                if (shuffleModeSelectedItem != null) {
                    shuffleModeSelectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSub = repeatModeItem.getSubMenu();
            if (repeatModeSub != null) {
                int selectedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatModeSelectedItem = repeatModeSub.findItem(selectedId);
                if (repeatModeSelectedItem != null) {
                    repeatModeSelectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Always answers with the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before a refresh so that restoreListPosition can return
            // to it after the expanded playlist arrives.
            savePlayerState();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            {
                String shareText = "";
                // The share text is built in this order: the service's now-playing text, unless it
                // equals the no_track string, then the current item's shareable URI after a space.
                // Without a prepared service the playlist's current item is used, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            // handled stays false for both shuffle entries, so the item is also passed to super
            // after the mode changes.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is known, this screen has a playlist, and the service holds a
        // playlist with the same contents.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the playlist position, which
        // onContextItemSelected reads back. Track info is offered only when an item exists, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in buildContextMenu.
        int itemIndex = item.getItemId();
        // -1 carries no playlist position, so the item goes to super.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set as ringtone
                // Each sound action checks its switch again. Write-settings access is checked
                // first; without it, the system settings screen is requested and the action
                // resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, itemIndex);
                    }
                    else {
                        requestSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, itemIndex);
                    }
                    else {
                        requestSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, itemIndex);
                    }
                    else {
                        requestSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            case 4: // Share
                {
                    if (shareEnabled) {
                        // Builds the same share text as getListeningText, with the app name as the
                        // fallback, and starts the share only when an item was found.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String shareText = getListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                return true;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null) {
                        // Showing DIALOG_PROGRESS is what starts the fetch, because
                        // onPrepareDialog reads trackInfoItem.
                        trackInfoItem = selected;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case 11: // Download and play
                {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        // Only cacheable items that are not live streams can be downloaded.
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents with equal intents and request codes would resolve to
                            // the same token.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = ai.title;
                            // Builds the play command that runs after the download finishes: the
                            // track index, the playlist id, the manager's action prefix, the title
                            // when there is one, and a nested PendingIntent that reloads the saved
                            // playlist file.
                            Intent afterCachingIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.PLAY",
                                    null, this, AudioService.class);
                            afterCachingIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", itemIndex);
                            afterCachingIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                afterCachingIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            afterCachingIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1602191545_d3e4adbd63_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                afterCachingIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1602191545_d3e4adbd63_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1602191545_d3e4adbd63_playlist.json");
                            afterCachingIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, afterCachingIntent, 0);
                            if (pending != null) {
                                // With the cache bound, the download is requested directly;
                                // otherwise the same request is sent as a DOWNLOAD intent with
                                // autoplay on.
                                if (audioCache != null) {
                                    audioCache.download(ai.uri, false, true, pending);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
            case 12: // Download to cache
                {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            // Queues a download without playing it afterwards, directly when the
                            // cache is bound or through a DOWNLOAD intent with autoplay off.
                            if (audioCache != null) {
                                audioCache.requestDownload(ai.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
            case 13:
                {
                    // Cancelling needs the bound cache; without it nothing happens.
                    if (playlist != null && audioCache != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null) {
                            audioCache.cancelDownload(ai.uri);
                        }
                    }
                    return true;
                }
            case 14:
                {
                    playTrack(itemIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            case 15:
                {
                    playTrack(itemIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            case 16:
                {
                    // Pause and stop act only when the service is playing this playlist and the
                    // selected row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                }
            case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                }
            case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean mustUpdate = false;
                        // The current track of the playing playlist is sought back to 0 and its
                        // cached value reset. Any other track only has its cached value reset,
                        // which needs the cache. The rows redraw whenever either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setItemValue(playlist.getUrl(itemIndex), 0);
                            }
                            mustUpdate = true;
                        }
                        else if (audioCache != null) {
                            audioCache.setItemValue(playlist.getUrl(itemIndex), 0);
                            mustUpdate = true;
                        }
                        if (mustUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
            case 19: // Remove track from cache, not playlist
                {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null) {
                            // Deletes the cached copy directly when the cache is bound, otherwise
                            // through a DELETE intent; the playlist itself is not changed.
                            if (audioCache != null) {
                                audioCache.deleteCached(ai.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.ixlerel.dev863890.app957254.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void setSoundAfterPermission(int requestCode, int position) {
        // The request is stored first so that the permission callbacks can resume it. Without
        // storage permission, either a rationale dialog or the system prompt takes over and this
        // call returns; the sound is set later in onRequestPermissionsResult.
        pendingRequestType = requestCode;
        pendingItemIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermissionInt = ContextCompat.checkSelfPermission(this, permission);
        if (hasPermissionInt != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type is reused as the permission request code,
                                // so onRequestPermissionsResult can switch on it.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1602191545_d3e4adbd63.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                String dlgMsg = getString(R.string.file_save_permission_request);
                showPermissionDialog(dlgMsg, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return;
        }
        // With permission already held, the sound is set now: 1 ringtone, 2 notification, 3 alarm;
        // any other code sets nothing. The pending request is then cleared.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String dlgMsg, DialogInterface.OnClickListener clickListener,
                                            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that tells them apart by button id; back or
        // touching outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(dlgMsg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length check
                // comes before reading the first result. The pending request is cleared afterwards
                // whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void requestSettingsPermission(int requestCode, int position) {
        // The pending request is kept while the user visits the system settings screen, and
        // onActivityResult picks it up.
        pendingRequestType = requestCode;
        pendingItemIndex = position;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlerel.dev863890.app957254"));
                            // Opens the system screen that grants this package write-settings
                            // access; the result returns under WRITE_REQUEST_CODE.
                            startActivityForResult(intent, WRITE_REQUEST_CODE);
                        }
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        String dlgMsg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dlgMsg, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) write-settings access is granted at install, so older devices
        // always report true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    public void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {
        // Can be called from a fetch callback off the main thread, so the loader and item are
        // cleared at once and all dialog work is posted to the UI handler.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // ShoutcastInfo.none() is compared by reference, as a sentinel meaning "no
                    // stream metadata".
                    if (info != null && info != ShoutcastInfo.none()) {
                        // A song title from the stream is appended after two line separators, for
                        // example "Radio One", a blank line, then "Song X". The status text lists
                        // online or offline (status non-zero means online), current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title +
                                crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = ai.title;
                        }
                        trackInfoShoutcast =
                            getString((info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)) +
                            crlf + getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            crlf + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStream(ai.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from streamWithoutStatus; null never counts as
     * new.
     */
    private boolean isNewStream(String url) {
        return (url != null && !url.equals(streamWithoutStatus));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView. Both the OK button and cancelling clear
            // showingTrackInfo, so a later recreation does not reopen the dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface d, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface d) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item. removeDialog discards
                // the managed dialog, so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs every time the info dialog is shown. Each section (artist, album, year, stream
            // status, description) shows its heading, divider and text only when its text is
            // non-empty, and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the content height
                            // is known; the scroll is restored only when a description is shown.
                            scrollView.post(new Runnable() {

                                // Restores the scroll position of the previous layout
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog is what starts the info fetch. There are three routes:
            // a live stream reads stream metadata, an asset is read through a file descriptor, and
            // anything else is fetched remotely. Every route ends in showTrackInfo or
            // TrackInfoReadyCallback, which close this dialog.
            final AudioItem ai = this.trackInfoItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // A stream URL equal to streamWithoutStatus skips the network fetch and shows
                    // only the basic item info.
                    if (isNewStream(ai.uri)) {
                        this.trackInfoItem = ai;
                        // The fetcher is stored in trackInfoLoader so that cancelling the progress
                        // dialog can stop it.
                        ShoutcastLookupListener listener = new ShoutcastLookupListener(this, ai);
                        StreamInfoFetcher fetcher = new StreamInfoFetcher(listener);
                        trackInfoLoader = fetcher;
                        fetcher.execute(new String[] { ai.uri });
                        return;
                    }
                    // The none() sentinel makes showTrackInfo show only the item's own title and
                    // description.
                    showTrackInfo(ai, ShoutcastInfo.none());
                    return;
                }
                this.trackInfoItem = ai;
                TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, ai);
                if (ai.isAsset()) {
                    AssetInfoFetcher fetcher = new AssetInfoFetcher(callback);
                    trackInfoLoader = fetcher;
                    try {
                        String url = ai.uri;
                        // Asset paths are joined with the playlist folder: folder "a/b" and uri
                        // "t.mp3" give "a/b/t.mp3", and a null or empty folder uses the uri
                        // unchanged.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The track points to a file in the assets folder
                        String fullPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + url : url;
                        fetcher.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, ai));
                        }
                        return;
                    }
                }
                RemoteInfoFetcher fetcher = new RemoteInfoFetcher(callback);
                trackInfoLoader = fetcher;
                fetcher.execute(new String[] { ai.uri });
                return;
            }
            // With no item to describe, the failure runnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, a granted permission resumes the stored request through
        // setSoundAfterPermission, which may still ask for storage permission. A refusal drops the
        // request.
        if (requestCode == WRITE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setSoundAfterPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // A phone type other than NONE counts as telephony; when the service is missing,
            // telephony is assumed.
            return
              (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    private void setAsSound(int position, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for ringtones only. The first failure shows its message and
        // stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(position) ?
                                                    playlist.getItem(position) :
                                                        null);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getSoundTypeLabel(ringtoneType)),
                              Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service receives the item, the playlist folder and the type,
                    // and reports back through the broadcasts that SetRingtoneReceiver listens
                    // for.
                    Intent intent =
                        new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int ringtoneType) {
        String label = null;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        String extState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extState);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example, "Song"
     * with artist "A" and year "Y" gives "Song (A, Y)". A remote item adds a space and
     * its URL. Without a title, the URL alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts at its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are delegated to it.
                // Otherwise only the local cursor moves and the rows redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view, which shows the spinner. Without the item yet,
        // the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner and clears any deferred request, so a later menu build does not
        // start it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls are shown only while the service holds this playlist. Otherwise the
            // bar is reset to idle: disabled, 0:00 on both labels, the no_track status, no
            // blinking, and the rows redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is taken from the service when the title view was dropped, when
                    // nothing is shown, or when it still says no_track. Otherwise an error or
                    // other text already shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    if (dur != -1) {
                        setTotalTimeText(TimeFormat.format(dur));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress chain while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek the
                // service, and only while it still holds this playlist; the label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing the maximum age along.
        // PlaylistManagerReceiver handles the broadcasts that follow: loaded replaces the
        // playlist, and not loaded falls back to expanding.
        Intent loadIntent = new Intent(
                "com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1602191545_d3e4adbd63_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602191545_d3e4adbd63_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.action.SAVE", null, this,
                    Audioplayer_1602191545_d3e4adbd63_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602191545_d3e4adbd63_playlist.json");
        // The playlist is handed over through the static setter before the SAVE intent is sent, so
        // the service finds it when it handles the request.
        Audioplayer_1602191545_d3e4adbd63_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while the caller reports playback and the service holds this
        // playlist; otherwise play is shown. The two buttons are never visible together.
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL and any other value
            // reset the icon and use the muted secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:// Sequential is the default mode
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon, and both end tinted
            // primary. OFF and any other value show the plain icon in secondary.
            switch (mode) {
                case OFF:
                    // No repeat
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat one
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat all
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // No repeat is default
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastText) {
        // Empty or null text shows nothing; the shared toast is created on first use and then only
        // given new text.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast =
                 Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when no title view exists yet, so the saved state and
        // updatePlayerUi still see it.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Stopping also makes the label visible, so a blink stopped mid-cycle does not leave the
        // time hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only for a non-empty file name that exists under the cache's directory while the
        // cache is bound.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getCacheDirPath(), fileName).exists();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is neither our old playlist nor has the new playlist's contents
        // is left alone, and nothing is handed over. Otherwise the service keeps its current track
        // and state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item actually playing.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item, then by URI. Example: the service index is 3 but the playing item sits
                    // at 5 in the new list, giving 5.
                    int selIndex = servicePlaylist.getCurrentIndex();
                    if (selIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            selIndex = newPlaylist.indexOf(trackItem);
                            if (selIndex == -1) {
                                // Try by URL
                                selIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            selIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selIndex)) {
                        newPlaylist.setCurrentIndex(selIndex);
                    }
                }
                // The new playlist takes over the service's playback state before the handover, so
                // the rows show the right play state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null playlist from the manager leaves everything unchanged.
            String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // refreshService is worked out before playlist is replaced, because the comparison
                // has to use the old playlist. It is true when the service is bound but has no
                // playlist at all.
                boolean refreshService = (audioService != null) &&
                                (audioService.getPlaylist() != null ?
                                        audioService.getPlaylist().isSamePlaylist(playlist) : true);
                // The modes are read before the playlist is replaced, so the stored preferences,
                // and not the loaded file, decide shuffle and repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audioplayer_1602191545_d3e4adbd63_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync keeps the service's current track, the adapter shows the new list,
                    // and the loaded playlist is saved again. The reassignment below makes sure a
                    // service that held the old contents gets the new instance.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // Blinks the time again when the service is paused on the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded branch, except that the manager already saves after
                // expanding. The spinner stops even when no playlist arrived.
                boolean refreshService = (audioService != null) &&
                                (audioService.getPlaylist() != null ?
                                        audioService.getPlaylist().isSamePlaylist(playlist) : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1602191545_d3e4adbd63_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIndicators();
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf. Only an expanding error stops the
                // spinner; saving and loading errors and a missing status change nothing.
                String statusName =
                        intent.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status change or load redraws all rows, so their cache badges follow the
            // cache.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new track's text and the pause button and resets time and
                // progress. Stopped resets the bar and blanks the status unless it already shows
                // no_track. Playing runs a full refresh, which restarts the progress chain. Paused
                // shows play and starts the blink.
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so that the playing item's row
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, a real
                // text is blanked, unless no_track is already shown.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setStatusText(s);
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
                // Service errors replace the status line; a null message leaves it as it is.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reaches the playlist, the cache and
         * the service through it.
         */
        Audioplayer_1602191545_d3e4adbd63 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean produced by doInBackground. Rows redraw only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly. With a service,
            // the playing track's cache state is also updated; without one, only the cached flags
            // are checked against the files.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCache != null) {
                boolean keepInCache = CachePrefs.isCacheEnabled();
                boolean immediateCache = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, AudioItem.empty() is compared
                    // instead of a current item.
                    AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String audioUrl = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (activity.audioCache.containsItem(audioUrl)) {
                                CacheItem cached = activity.audioCache.getCacheItem(audioUrl);
                                // An item marked cached is unmarked unless caching is enabled and
                                // its file exists. A DOWNLOADED item that is not yet marked is
                                // marked when kept and present, or reset to NONE.
                                if (cached.cached) {
                                    if (!(keepInCache && activity.cachedFileExists(cached.fileName))) {
                                        activity.audioCache.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepInCache && activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCache.setItemFlag(audioUrl, true);
                                    }
                                    else {
                                        activity.audioCache.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cached.state;
                                // With auto-download on, a QUEUED item is requested, if it is
                                // cacheable and not a live stream. An item left PLAYING or
                                // STREAMING that is no longer the current track is set to STOPPED.
                                if (immediateCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCache.requestDownload(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    activity.audioCache.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of a playing playlist is marked STREAMING or
                            // PLAYING while it plays and PAUSED while paused. A current track in
                            // any other state is skipped and does not set changed.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemState(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCache.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCache.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String audioUrl = track.uri;
                            if (activity.audioCache.containsItem(audioUrl)) {
                                CacheItem cs = activity.audioCache.getCacheItem(audioUrl);
                                if (cs.cached) {
                                    // Without a service, a kept and existing cached file needs no
                                    // change, and only DOWNLOADED items are checked for a cached
                                    // flag.
                                    if (keepInCache && activity.cachedFileExists(cs.fileName)) {
                                        continue;
                                    }
                                    activity.audioCache.setItemFlag(audioUrl, false);
                                }
                                else {
                                    if (cs.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepInCache && activity.cachedFileExists(cs.fileName)) {
                                        activity.audioCache.setItemFlag(audioUrl, true);
                                    }
                                    else {
                                        activity.audioCache.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute; it stays false when there is no playlist or
            // no cache.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
