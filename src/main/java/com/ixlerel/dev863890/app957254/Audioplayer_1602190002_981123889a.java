/*
 * Shows a track list with playback controls and drives a bound playback service and cache service.
 * It sends them start intents, calls them directly while bound, and listens for their local
 * broadcasts. The list is either built at once from resource arrays or, when those arrays make it
 * expandable, loaded, expanded and saved through the playlist manager service, whose broadcasts
 * replace the list and hand it to the player. Bindings and receivers are made in onStart and
 * released in onStop. Context-menu groups select track info dialogs, sharing, cache actions and a
 * two-step permission flow for setting sounds. Shuffle and repeat modes persist in shared
 * preferences.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.ixlerel.dev863890.app957254.AudioService.PlaybackState;
import com.ixlerel.dev863890.app957254.Playlist.LoadMode;
import com.ixlerel.dev863890.app957254.Playlist.RepeatMode;
import com.ixlerel.dev863890.app957254.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1602190002_981123889a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean parentCheckEnabled = true;
	/**
	 * Object used to track reachability of parent.
	 */
	private static AndromoActivity.ParentActivityChecker checker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Dialog showing the track info.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while the track info is fetched.
	 */
	static final int DIALOG_METADATA = 3;
	/**
	 * Request code for the system write settings screen.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * The app's name string resource, named in the share text.
	 */
	int appNameRes = -1;
	/**
	 * The permission that is currently being requested.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * List position of the track waiting for the requested permission.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Starts as STREAM and is replaced from the podcast preferences on every onStart, before the
	 * service bind request is made.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	/**
     * Reference to the toast used for displaying info messages,
     * stored so that these can be canceled.
     */
    private Toast toast = null;
    /**
     * Currently set color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Either accent or grey depending on theme brightness.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set to true when service has been bound to activity.
     */
    private boolean serviceBound = false;
    /**
     * Set to true if a bind request has been made but the reply hasn't come back yet.
     */
    private boolean bindRequested = false;
    /**
     * Activity-scope broadcast manager reference obtained from the support library compatibility class.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receiver for intents broadcasted from the service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver for intents broadcasted from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The player service bound to this activity.
     */
    private AudioService audioService;
    /**
     * Set to true when the cache service has been bound to the activity.
     */
    private boolean cacheBound;
    /**
     * The cache service bound to this activity.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receiver for intents broadcasted from the cache service.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Receiver for intents broadcasted from the ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The tool bar color if changed.
	 */
	private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
     * the saved bundle; refreshPlaybackUi only overwrites the label when this is null or equals
     * the "no track" string.
     */
    private String statusText;
    /**
     * Root of the inflated track info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog shows, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the info dialog's sections; a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is parcelled into the saved bundle, so a recreated
     * activity knows a fetch was pending and onCreate asks for the playlist with a maximum age of
     * 0 rather than one day.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when its result arrives.
     */
    LoadTask metadataTask;
    /**
     * A live stream URI that is not fetched again: isNewStream returns false for it, so such a
     * stream's dialog shows only the item's own fields. Marked volatile and carried across
     * recreation in the bundle.
     */
    volatile String streamWithoutStatus;
    /**
     * Set when the resource arrays describe a list that must be expanded by the playlist manager;
     * it gates the refresh menu, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit index waits, the first track is played once both the list and the
     * service exist; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction falls back to a
     * flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a busy-refresh request made before the menu existed, so onCreateOptionsMenu can show
     * the progress once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved so recreation can tell.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Background pass that reconciles row cache marks; started on cache connect and cancelled in
     * onStop before the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the context menu entries; as initialised here, only the share entry is
     * added and the sound-setting groups 1 to 3 are ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility state of the blinking current time label.
     */
    private boolean blinkState = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity, the main thread; result callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, -1 for none. Whichever runs first with both a list
     * and a service, the service connection or refreshPlaylistView, consumes it and resets it to
     * -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Called on the main thread after bindService; the binder exposes the service through
     * serviceRef, whose get() may return null, so every later use of audioService checks for null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;
            // Runs before the playlist is reconciled, so the UI reflects whether the service is
            // already playing this list.
            refreshPlaybackUi();

            // A paused track of this list starts the blinking time label, matching what the Paused
            // broadcast does.
            if(audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
            {
                if(blinker != null)
                    blinker.start();
            }

            // Reconciles this list with whatever the service already holds. An empty or missing
            // service playlist takes ours, with its retry count restarted and its own auto-play
            // turned off. A matching one replaces ours, so the list and the service share one
            // object and its current index and state. A different one is left alone, and the
            // service keeps playing it.
            if(playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs after reconciliation so playTrack hands the service the list
                // object that now holds its state. An explicit index wins over autoPlayPending,
                // and both are cleared so a rebind does not replay.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode may fall back on
            // the list or the service that were just set.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later calls may reach a service that is no longer bound.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service; on connect it passes the service a shared cache file name and this
     * activity's own cache file name, then starts the row reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The current file is set before the merge so merged entries go into that file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadMergeAndDelete("Audioplayer_1602190002_981123889a_cache.dat");

            // The rows' cache marks are checked against the files on disk and the service's playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1602190002_981123889a.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The request belonged to the lost cache service, so it is dropped.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick toggles the current time label between visible and invisible, giving a blink while
     * paused; blinkState flips every run, so two ticks make one full blink. The tick rate belongs
     * to BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then reposts itself after 1000 ms
     * only while the service reports playing; once playback stops or the seek bar field is nulled
     * in onStop, the chain ends.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar as it is, while the label shows 0:00.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the fixed key "material".
		return checker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1602190002_981123889a_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Sets up views and the playlist; services and receivers are not touched here but in onStart,
	 * so they exist only between onStart and onStop.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602190002_981123889a_activity_title);

        // The stub is replaced by the controls layout; NO_ID leaves the inflated root with the id
        // from its own layout instead of copying one onto it.
        ViewStub musicControlView = findViewById(R.id.music_controls);
        if(musicControlView != null)
        {
            musicControlView.setLayoutResource(R.layout.music_controls);
            musicControlView.setInflatedId(View.NO_ID);
            View inflated = musicControlView.inflate();
            if(inflated == null)
                musicControlView.setVisibility(View.GONE);
        }

        // Play and pause buttons are cached for updatePlayButtons, which looks them up again if
        // they are still null.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = findViewById(R.id.prev);
        if(btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.next);
        if(btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_shuffle);
        if(btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_repeat);
        if(btn != null)
            btn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the name resource has not been looked up yet.
        if(appNameRes == -1)
            appNameRes = AppUtils.getAppNameRes(this);

        // Becomes true when a track info fetch was pending at save time; together with
        // showingTrackInfo it picks a playlist maximum age of 0 instead of one day.
        boolean showTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            streamWithoutStatus = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If there is no managed playlist, then load default playlist.
        if(!Audioplayer_1602190002_981123889a_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Not busy: decide from the resource arrays whether the list must be expanded by the
            // manager or can be built at once from the arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602190002_981123889a_track_types, R.array.Audioplayer_1602190002_981123889a_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
				// One day is 86,400,000 ms; with an info dialog showing or pending the request
				// carries 0 instead. The loaded list arrives later through PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylistFile(!(showingTrackInfo || showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // Builds the list straight from the file, title, description and type arrays; the
                // folder and the class-name id match those used in expandPlaylist, so lists made
                // either way carry the same folder and id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1602190002_981123889a/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audioplayer_1602190002_981123889a_track_files, R.array.Audioplayer_1602190002_981123889a_track_titles, R.array.Audioplayer_1602190002_981123889a_track_descriptions, R.array.Audioplayer_1602190002_981123889a_track_types);
                trackBuilder.loadMode = LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding, so the list will arrive by broadcast;
            // flags are recomputed only on a fresh start since the bundle already restored them.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602190002_981123889a_track_types, R.array.Audioplayer_1602190002_981123889a_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audioplayer_1602190002_981123889a_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Applies theme color to UI elements on start or on theme color change.
     *
     * @param swatch Swatch color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int swatch)
    {
        // With -1 the accent comes from the toolbar theme's primary text color; if that theme
        // resource is 0 the previous accent stays, starting from 0xDFFFFFFF.
        if(swatch == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0)
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, resId));
        }
        else
            accentColor = swatch;

        // The icon color starts as the accent and becomes the theme's secondary text color when
        // the toolbar theme exists; shuffle and repeat use it, the other controls use the accent.
        iconColor = accentColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0)
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), accentColor);

        ImageView iv = findViewById(R.id.play);
        if(iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.pause);
        if(iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if(tv != null)
            tv.setTextColor(accentColor);

        tv = findViewById(R.id.time_current);
        if(tv != null)
            tv.setTextColor(accentColor);

        iv = findViewById(R.id.prev);
        if(iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.next);
        if(iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_shuffle);
        if(iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_repeat);
        if(iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if(tv != null)
            tv.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int bgSwatch, int textSwatch)
    {
        // A background swatch of -1 leaves the controls' background unchanged; the text swatch is
        // passed on even when it is -1, which then falls back to the theme.
        if(bgSwatch != -1)
        {
            toolbarColor = bgSwatch;

            LinearLayout musicControlView = findViewById(R.id.music_controls);
            if(musicControlView != null)
                musicControlView.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textSwatch);
    }

    /**
     * Returns the name of the event associated with this activity.
     * @return The Event name as a string.
     */
    private static String getEventName()
    {
        // Always yields "audio_event".
        String eventName = "Audio";
        return (eventName.toLowerCase() + "_event");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first callback is outstanding; onStop clears
        // both flags.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent intent = new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the bind intent, as with the play intents elsewhere.
			intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Bound only when not already bound; the flag becomes true in the connection callback.
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so pairs stay balanced across start and stop.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs at once with whatever service reference remains from an earlier bind; the
        // connection callback refreshes again later.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react: an already expanded list is expanded again, and a saved one
        // is reloaded with the one-day age limit.
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();

            final PlaylistStatus status = Audioplayer_1602190002_981123889a_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
            {
                // Use standard 24 hours cache lifetime.
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here lets restoreListPosition scroll back when the list is next shown.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so two
        // writes to the same file are not started.
        if(playlistExpandable && !Audioplayer_1602190002_981123889a_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // The sync task reads both services, so it is cancelled before they are unbound.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending request counts as bound too, since bindService was already called for it.
        if(serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the next refresh looks the views up again; a null seek bar also ends the
        // progressUpdater chain.
        titleView = null;
        seekBar = null;

        // Clears the busy refresh indicator and any deferred request to show it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Stops a running info fetch so its result does not reach a destroyed activity.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // A paused track leaves the time blinking; it ends with the screen.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

		// The pending track is saved only when present; onCreate treats its presence as "fetch was
		// in progress".
		if(pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", streamWithoutStatus);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restore UI state from the savedInstanceState.
     * This bundle has also been passed to onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Call up the PlaylistManager service to request an expanded playlist.
     */
    private void expandPlaylist()
    {
        // Builds an empty template list with the same folder, modes and id and gives it to the
        // manager, which expands it from the resource arrays, saves it to the json file and
        // broadcasts PLAYLIST_EXPANDED or an ERROR status.
        final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1602190002_981123889a_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1602190002_981123889a/playlist_2";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audioplayer_1602190002_981123889a_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_files);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_titles);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_descriptions);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602190002_981123889a_track_types);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602190002_981123889a_playlist.json");
        // The expanded playlist is saved so it can be found next time the activity is started.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The busy indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Refreshes the list view, creating the list adapter if there is none yet.
     */
    private void refreshPlaylistView()
    {
        // Nothing to do before onCreate has found the list view.
        if(recyclerView == null)
            return;

        // The adapter is created once; later calls swap its list so scroll state and row views are
        // kept.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1602190002_981123889a));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play only starts when the service is stopped, or paused on another list. Example:
        // the service is playing this list and the index is 2, so nothing is started and the index
        // is still cleared.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if(autoPlayPending)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(0);
            }
            // Cleared whenever both list and service exist, even if nothing was started.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if(position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's index first so the service receives a list already pointing at the chosen
     * track. Nothing is sent when the adapter has no item there or no service is bound.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // Get item for starting service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if(item != null && audioService != null)
        {
            // The service is handed this list, replacing whatever it played before.
            audioService.setPlaylist(playlist);
            // The retry count restarts and the service's own auto-play is turned off, so the
            // TRACK_INDEX extra alone picks the track.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next title update looks the label up again.
            titleView = null;

            // If the service is not bound yet, binding with the same intent brings the connection
            // callback, which refreshes the UI.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Private preferences shared by the repeat and shuffle settings, separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.ixlerel.dev863890.app957254.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the list and the icon, then stores its name; commit writes
     * synchronously, so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPlayerPreferences();
        SharedPreferences.Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies the mode to this list and to the service's list; both are shuffled when SHUFFLE is
     * chosen, but the service's list is skipped when hasSameOrder reports it already matches this
     * list, so a shared or matching order is not reshuffled.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPlayerPreferences();
        SharedPreferences.Editor edit;
        if(prefs != null)
        {
            edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The stored preference wins. loadRepeatMode only returns null when the preferences object is
     * null, so the list, then the service, then OFF are fallbacks for that case alone.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = loadRepeatMode();

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = loadShuffleMode();

        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPlayerPreferences();

        if(prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if(layoutManager == null)
            return;

        // The first fully visible row is kept; when none is fully visible, NO_POSITION becomes 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putInt("listIndex", index);
                // The list's playback state and current index are stored alongside the scroll row.
                if(playlist != null)
                {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced onto the toolbar with its icon; otherwise it is
        // removed.
        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when the list can be expanded, and a progress request made
        // earlier is applied now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(menuInflater, menu, true));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleMenuItem != null)
        {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
            if(submenu != null)
			{
				// Checks the submenu entry that matches the stored mode each time the menu opens.
				MenuItem item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
					item.setChecked(true);
			}
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if(repeatMenuItem != null)
        {
			SubMenu submenu = repeatMenuItem.getSubMenu();
            if(submenu != null)
			{
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS map to their entries; any other mode keeps the "off"
                // entry.
                switch(mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
				MenuItem item = submenu.findItem(id);

				if(item != null)
					item.setChecked(true);
			}
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
		{
            // This entry only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are handled only when a list exists; otherwise handled stays
                // false and the base class sees the item.
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll row is saved before the list is rebuilt by the manager.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
                break;
            case R.id.share:
            {
                String text = "";
                // A prepared service supplies the now-playing text unless it is the "no track"
                // string, plus the current item's URI when shareable. Example: text "Song" with a
                // shareable URI gives the listening_to text for "Song", a space, then the URI.
                if(audioService != null && audioService.isPrepared())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri())
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else
                {
                    // Without a prepared service, the list's current item is described instead,
                    // when it has one.
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing found, the app's name is shared.
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the base class also receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
				break;
            default:
                break;
		}

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	* Returns true if this list is the playlist of the bound service, false if not.
	*/
	private boolean isPlaylistActive()
	{
		// With no service or no list the answer is false, which makes the service receiver ignore
		// broadcasts and the previous and next buttons act on the local list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions and a missing list add no entries.
        if(playlist == null || !playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);

        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            // Menu item ids carry the list position and group ids select the action: 6 info, 1 to
            // 3 sound types, 4 share.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // A ringtone also needs a phone radio.
        if(ringtoneEnabled && isPhoneDevice())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if(notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if(alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if(shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Ignore request if selected item index not initialized.
        int position = menuItem.getItemId();
        if(position == -1)
            return(super.onContextItemSelected(menuItem));

        switch(menuItem.getGroupId())
        {
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for the
            // pending item.
            case 6:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null)
                    {
                        pendingTrackItem = item;
                        showDialog(DIALOG_METADATA);
                    }
                }
                break;
            case 1:
                if(ringtoneEnabled)
                {
                    // Sound requests first need system write-settings access, then storage
                    // permission; requestWriteSettings stores the request so onActivityResult can
                    // continue it.
                    if(canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4:
            {
                // Sharing describes the chosen row through buildNowPlayingText, falling back to
                // the app name when the text is empty.
                if(!shareEnabled)
                    break;

                Intent shareIntent = null;
                if(playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else
                {
                    AudioItem item = playlist.getItem(position);

                    if(item == null)
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    else
                    {
                        String text = buildNowPlayingText(item);
                        if(text.length() == 0)
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }

                if(shareIntent != null)
                    startActivity(shareIntent);
            }
                break;
            case 11:
            {
                // Play the track once it has been cached.
                if(playlist == null)
                    break;

                // Live streams and items that cannot be cached are skipped.
                AudioItem item = playlist.getItem(position);
                if(item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from IdGenerator;
                    // PendingIntents with equal intents and codes are reused by the system with
                    // the first extras, so distinct codes keep each track's extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    // The play intent names the track index, player type, playlist id, manager
                    // prefix, optional title and a pending load intent for the saved json list,
                    // and is fired once the download finishes.
                    final Intent intent = new Intent("com.ixlerel.dev863890.app957254.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);

                    if(currentPlaylist != null)
                        intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_ID", currentPlaylist.id);

                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1602190002_981123889a_PlaylistManager.getActionPrefix());

                    if(title != null && !title.isEmpty())
                        intent.putExtra("com.ixlerel.dev863890.app957254.extra.TITLE", title);

                    Intent loadIntent = Audioplayer_1602190002_981123889a_PlaylistManager.createLoadIntent(this, "Audioplayer_1602190002_981123889a_playlist.json");
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if(pendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the download intent
                        // with auto-play starts the service.
                        if(audioCacheService != null)
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        else
                        {
                            Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
                break;
            case 12:
            {
                // Cache the track.
                if(playlist == null)
                    break;

                AudioItem item = playlist.getItem(position);
                if(item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    // Queues a download without playing it, through the bound service or a start
                    // intent.
                    if(audioCacheService != null)
                        audioCacheService.requestDownload(item.uri);
                    else
                    {
                        Intent intent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", item.uri);
                        intent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            case 15:
            {
                // Groups 14 and 15 both simply play the row.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
                break;
            case 16:
                // Pause and stop only act when this row is the current track of the list the
                // service is playing.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean redraw = false;

                    // The current track of the active list is rewound in the player and its cache
                    // position set to 0; for any other row only the cache position is reset.
                    // Either way the rows are redrawn.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Rewind the track that is currently loaded.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setItemValue(playlist.getUrl(position), 0);
                        redraw = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemValue(playlist.getUrl(position), 0);
                        redraw = true;
                    }

                    if(redraw)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null)
                    {
                        // Deletes the cached copy through the bound service or a delete intent.
                        if(audioCacheService != null)
                            audioCacheService.deleteCached(item.uri);
                        else
                        {
                            Intent intent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
		}

        return true;
    }

	private void requestStoragePermission(int request, int contextMenuIndex)
	{
		// The request number (1 ringtone, 2 notification, 3 alarm) is also used as the permission
		// request code, so onRequestPermissionsResult can map the answer back. The second field
		// holds the list position of the track.
		pendingPermissionRequest = request;
		pendingTrackIndex = contextMenuIndex;

		// Granted permission runs setRingtone at once and clears the pending fields; otherwise the
		// system asks, after an explanation dialog when the platform suggests one.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch(button)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Show the system permission request dialog.
								ActivityCompat.requestPermissions(Audioplayer_1602190002_981123889a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else
			{
				// Show the system permission request dialog.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		}
		else
		{
			switch(request)
			{
				case 1:
					// Each request number maps to its RingtoneManager sound type.
					setRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button code; dismissing
		// with back goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
								 String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 map to the three sound types; a denied or empty result does nothing, and
		// the pending fields are cleared after any code.
		switch(requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int request, int contextMenuIndex)
	{
		// The request and position are kept so onActivityResult can continue after the system
		// screen returns.
		pendingPermissionRequest = request;
		pendingTrackIndex = contextMenuIndex;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch(button)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's package.
						intent.setData(Uri.parse("package:com.ixlerel.dev863890.app957254"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no separate write-settings grant, so true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Clears the fetch state, then posts the dialog work to the handler so it runs on the main
	 * thread whatever thread delivered the result.
	 */
	void onTrackInfoLoaded(final AudioItem track, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingTrackItem = null;
		// Redundant check.
		if(handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_METADATA);

					String separator = System.getProperty("line.separator");

					// With no stream info the title is the track's own. Otherwise the song title
					// follows after two line breaks, and the stream section lists online status
					// (status 0 is offline), current and unique listeners, peak, maximum and
					// bitrate on five lines.
					if(info == null || info == ShoutcastInfo.none())
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if(info.getSongTitle().length() > 0)
							trackInfoTitle = track.title + separator + separator + info.getSongTitle();
						else
							trackInfoTitle = track.title;
						trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are cleared, so those dialog sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the views from the fields just set.
					showDialog(DIALOG_TRACK_INFO);

					isNewStream(track.uri);
				}
			});
	}

	private boolean isNewStream(String url)
	{
		// A null URL counts as not new.
		return url != null && !url.equals(streamWithoutStatus);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		ProgressDialog progress;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// The view is inflated each time the dialog is created; OK and cancel both clear
				// showingTrackInfo so recreation won't reopen it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_METADATA:
				progress = new ProgressDialog(this);
				dlg = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request creates a
				// fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_METADATA);
						}
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
		}

		return(dlg);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog; each section follows the same rule of showing heading, line
		// and text only when its string is non-empty.
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);

				if(titleText != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View lineView, headingView;
				TextView textView;

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run() {scrollView.scrollTo(0, trackInfoScrollY);}
							});
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_METADATA)
		{
			// Preparing the progress dialog starts the fetch, including when the dialog is
			// restored after recreation with the pending item from the bundle.
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				// Live streams get a stream info lookup when new; a known stream goes straight to
				// basic info.
				if(item.type.isLiveStream()) // Is it streaming?
				{
					// A live stream whose URI matches streamWithoutStatus is not fetched again. The
					// dialog opens with the basic item info only.
					if(isNewStream(item.uri))
					{
						pendingTrackItem = item;

						com.ixlerel.dev863890.app957254.ResultListener resultListener = new com.ixlerel.dev863890.app957254.ResultListener(this, item);
						StreamInfoFetcher task = new StreamInfoFetcher(resultListener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else
						onTrackInfoLoaded(item, ShoutcastInfo.none());
				}
				else
				{
					pendingTrackItem = item;

					com.ixlerel.dev863890.app957254.InfoLoadedCallback callback = new com.ixlerel.dev863890.app957254.InfoLoadedCallback(this, item);

					// Packaged assets are read through a file descriptor; other items are fetched
					// by URI.
					if(item.isAsset())
					{
						AssetInfoFetcher task = new AssetInfoFetcher(callback);
						metadataTask = task;
						try
						{
							// Assets are opened relative to the playlist folder when one is set.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". With no list
							// yet (the dialog is restored before the list loads) the uri is used alone.
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
								path = folder + "/" + path;

							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, and the catch then shows basic info through
							// InfoLoadedTask.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new com.ixlerel.dev863890.app957254.InfoLoadedTask(this, item));
						}
					}
					else
					{
						RemoteInfoFetcher task = new RemoteInfoFetcher(callback);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if(handler != null)
				handler.post(new com.ixlerel.dev863890.app957254.InfoErrorTask(this));
		}
	}

    @Override
	public void onActivityResult(int request, int result, Intent data)
	{
		// After the system screen, access is checked again; if granted and a request is pending,
		// the storage step follows, otherwise the pending fields are dropped.
		if(request == REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	/**
     * Tells whether the device has a phone radio.
     * @return False if the phone type is {@link TelephonyManager#PHONE_TYPE_NONE}, true otherwise.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone.
        return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound.
     * @param position The position of the selected track in the list.
     * @param type The type of sound to set as, such as {@link RingtoneManager#TYPE_RINGTONE} and {@link RingtoneManager#TYPE_NOTIFICATION}.
     */
    private void setRingtone(int position, int type)
    {
        // Checks run in order: storage mounted, a list, a valid row, not a live stream, and a
        // phone radio for ringtones; the service then receives the item, the list folder and the
        // sound type.
        if(isStorageMounted())
        {
            if(playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else
            {
				AudioItem item = null;
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);

                if(item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else if(item.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                else if(!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            }
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted; any other throws
        // IllegalArgumentException.
        switch(type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted()
    {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Builds the text for sharing a track: title, artist, album, year and, where shareable, the track URL.
	 * @param item The track to describe.
	 * @return The "listening to" text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
        // space and the URI if shareable. Without a title the bare URI is used, or "" when it is
        // empty; a null item gives "". The result is wrapped in the listening_to text.
        String title = "";
		if(item != null)
		{
			title = item.title;
			if(title != null && title.length() > 0)
			{
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += item.artist;
                        if(hasAlbum)
                            title += ", " + item.album;
                        if(hasYear)
                            title += ", " + item.year;
                    }
                    else if(hasAlbum)
                    {
                        title += item.album;
                        if(hasYear)
                            title += ", " + item.year;
                    }
                    else if(hasYear)
                        title += item.year;
                    title += ")";
                }
				if(item.hasShareableUri())
				{
					if(title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				title = item.uri;
				if(title == null || title.length() == 0)
					title = "";
			}
		}

		return getString(R.string.listening_to, title);
	}

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        int id = v.getId();

        // Play hands the service this list and its current index, or index 0 when there is no
        // list.
        if(id == R.id.play)
        {
            // Plays the list's current track, or track 0 without a playlist. Unlike playTrack,
            // the service's own auto-play is not turned off here.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When this list is the service's, previous and next go to the service; otherwise only
            // the local index moves and the rows are redrawn.
            if(isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between sequential and shuffle, with a toast naming the new state.
            if(shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch(repeatMode)
            {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts the refresh menu item into its busy state, or remembers to do so once the item exists.
     */
    private void showRefreshAction()
    {
        // The refresh item's expanded action view serves as the busy indicator.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Returns the refresh menu item to its normal state.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Refresh the playback user interface:
     * controller buttons, text labels, progress.
     */
    private void refreshPlaybackUi()
    {
        // Controller seek bar:
        seekBar = findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // Controls are live only when the service plays this list. A prepared player sets the
            // bar's range to the duration, shows position and total, and restarts the progress
            // updater while playing.
            if(audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the label is not cached or shows nothing
                    // useful, so a status or error text set earlier stays.
                    if(titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int pos = audioService.getCurrentPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar sb, int position, boolean trackTouch)
                    {
                        // Only user drags seek, and only while this list is playing in the
                        // service; the label follows the drag either way.
                        if(trackTouch && audioService != null)
                        {
                            if(isPlaylistActive())
                                audioService.seekTo(position);
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar sb){}
                    @Override
                    public void onStopTrackingTouch(SeekBar sb){}
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Another list, or no service: the controls are reset, the blink stops and the
                // rows are redrawn to drop play marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist.
     */
    private void loadPlaylistFile(long cacheLifeLimit)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.LOAD", null, this, Audioplayer_1602190002_981123889a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602190002_981123889a_playlist.json");
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLifeLimit);
        startService(intent);
    }

    /**
     * Call up the PlaylistManager service to save the current playlist.
     */
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.SAVE", null, this, Audioplayer_1602190002_981123889a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602190002_981123889a_playlist.json");
        // The list is handed to the manager through its static slot before the save action starts.
        Audioplayer_1602190002_981123889a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either the play or the pause button.
     * @param playMode True to show the pause button while this playlist is playing.
     */
    private void updatePlayButtons(boolean playMode)
    {
        // Pause shows only when playing and this list is active. Example: the service plays
        // another list, so play stays visible even with true passed.
        final boolean showPause = playMode && isPlaylistActive();

        // Handle play button.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause) // If in play mode.
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Handle pause button.
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause) // If in play mode.
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Change the shuffle icon based on the shuffle mode.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it with the accent; other modes reset
            // the drawable and use the icon color.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Change the repeat icon based on the repeat mode.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if(repeatIcon != null)
        {
            // ONE_TRACK uses the single-repeat drawable; ONE_TRACK and ALL_TRACKS tint with the
            // accent, OFF and others with the icon color.
            switch(repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Convenience method for displaying brief messages at the bottom of the screen.
     * @param msg The message to be shown.
     */
    private void showToast(String msg)
    {
        if(msg != null && msg.length() > 0)
        {
            // One toast is reused, so a new message replaces the visible one instead of queueing.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time text view to the specified time string.
     * @param time time string in the format mm:ss.
     */
    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the current time text view to the specified time string.
     * @param time time string in the format mm:ss.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Sets the text in the main title label.
     * @param text The text to display. Can be null.
     */
    private void setTrackTitle(final String text)
    {
        // Stored first so the text is saved even when the label is not found.
        statusText = text;

        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Forces time string out of the blinking state.
     */
    private void resetTimeBlink()
    {
        // Needs the label cached; the label is left visible after stopping.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the given playlist to the bound service, carrying over the service's current track and state
     * when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track and state into a newly loaded list before handing it
        // over. A service list that is neither the same as this list nor the same playlist is left
        // alone.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                if(!servicePlaylist.isSameAs(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted when it points at the service's current item;
                    // otherwise the item is searched for, first as an item, then by URI. Example:
                    // index -1 and the current item sits at 5 in the new list, so the new list's
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }

                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied whenever it holds a list; a service with
                // no list just receives the new one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Object that listens for intents broadcasted from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore the broadcast unless this list belongs to the active service.
            if(!isPlaylistActive())
                return;

            if("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked unless it already shows the "no track"
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Pausing starts the blinking time label; other states stop it through
                        // resetTimeBlink.
                        updatePlayButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change to update their play marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.NOW_PLAYING_TEXT");

                // An empty text shows "no track"; while stopped, a non-empty text is blanked
                // unless the label already says "no track".
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.ixlerel.dev863890.app957254.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title.
                String text = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");

                if(text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any cache status or loaded broadcast redraws all rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone results are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Read before the field is replaced: the service is synced when it has no list or
                // plays this same playlist.
                final boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read before the swap, so the stored or current modes carry over to the
				// loaded list.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audioplayer_1602190002_981123889a_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back so the saved file matches it.
                    savePlaylistFile();

                    if(sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
                    {
                        if(blinker != null)
                            blinker.start();
                    }
                }
			}
			else if("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is built by expanding.
				expandPlaylist();
			}
			else if("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // As with PLAYLIST_LOADED, this must be read before the field is reassigned below.
                final boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audioplayer_1602190002_981123889a_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS");

                if(statusName != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion error needs the busy indicator hidden; load and save
                    // errors change nothing here.
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
						case ERROR_LOADING:
							break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the state of tracks on the list with the state of
     * audio cache items.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The owner activity.
         */
        Audioplayer_1602190002_981123889a activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast is safe.
            final boolean redraw = (Boolean)result;

            if(!isCancelled() && redraw && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // Without a list or a cache service there is nothing to compare.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheOn = CachePrefs.isCacheEnabled();
                boolean queueOn = CachePrefs.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
					final boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item stands in when the list is inactive, so no row matches the
                    // service's track.
                    AudioItem serviceTrack = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean redraw = false;
                    final int count = activity.playlist.size();

                    for(int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isServiceTrack = item.isSameTrack(serviceTrack);

                        if(activity.audioCacheService.containsItem(fromUri))
                        {
                            final CacheItem cache = activity.audioCacheService.getCacheItem(fromUri);

                            // A cached mark survives only when caching is on and the named file
                            // exists; otherwise the flag is cleared. A DOWNLOADED entry gets the
                            // flag when its file exists, else it falls back to NONE.
                            if(cache.cached)
                            {
                                boolean isSaved = false;
                                if(cacheOn)
                                {
                                    if(activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                        isSaved = new File(activity.audioCacheService.getCacheDirPath(), cache.fileName).exists();
                                }
                                if(!isSaved)
                                {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    redraw = true;
                                }
                            }
                            else if(cache.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isSaved = false;
                                if(cacheOn)
                                {
                                    if(activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                        isSaved = new File(activity.audioCacheService.getCacheDirPath(), cache.fileName).exists();
                                }
                                if(isSaved)
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                else
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                redraw = true;
                            }

                            // The state is read from the entry fetched above for this row.
                            final CacheItem.CacheState prevState = cache.state;

                            // Queued entries are re-requested when auto-download is on; play marks
                            // on rows other than the service's current track become STOPPED.
                            if(queueOn && prevState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.requestDownload(item.uri);
                            }
                            else if(prevState == CacheItem.CacheState.PLAYING || prevState == CacheItem.CacheState.STREAMING)
                            {
                                if(!isPlaylistActive || !isServiceTrack)
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    redraw = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the service's live state.
                        if(isPlaylistActive && isServiceTrack)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                redraw = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                redraw = true;
                            }
                        }
                    }

                    return redraw;
                }
                else // If the audio service is not running
                {
                    boolean redraw = false;
                    final int count = activity.playlist.size();

                    for(int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        String fromUri = item.uri;

                        if(!activity.audioCacheService.containsItem(fromUri))
                            continue;

                        final CacheItem cache = activity.audioCacheService.getCacheItem(fromUri);

                        if(cache.cached)
                        {
                            boolean isSaved = false;
                            if(cacheOn)
                            {
                                if(activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                    isSaved = new File(activity.audioCacheService.getCacheDirPath(), cache.fileName).exists();
                            }
                            if(isSaved)
                                continue;
                            activity.audioCacheService.setItemFlag(fromUri, false);
                            redraw = true;
                        }
                        else if(cache.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean isSaved = false;
                            if(cacheOn)
                            {
                                if(activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                    isSaved = new File(activity.audioCacheService.getCacheDirPath(), cache.fileName).exists();
                            }
                            if(isSaved)
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            else
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                            redraw = true;
                        }
                    }

                    return redraw;
                }
            }

            return false;
        }
    }

    /**
     * Receives info results; this base version ignores the result and shows the basic item fields,
     * and errors do nothing.
     */
    private class InfoLoadedCallback implements StreamInfoFetcher.LookupListener
    {
        final Audioplayer_1602190002_981123889a listActivity;
        final AudioItem item;

        InfoLoadedCallback(Audioplayer_1602190002_981123889a listActivity, AudioItem item)
        {
            this.listActivity = listActivity;
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo result)
        {
            listActivity.onTrackInfoLoaded(item, ShoutcastInfo.none());
        }

        @Override
        public void onError(String url, int code)
        {
        }
    }

    private class ResultListener extends InfoLoadedCallback
    {
        ResultListener(Audioplayer_1602190002_981123889a listActivity, AudioItem item)
		{
            super(listActivity, item);
        }

        @Override
        public final void onResult(ShoutcastInfo result)
        {
            // instanceof is false for null, so a null result falls back to the basic fields.
            if(result instanceof ShoutcastInfo)
                listActivity.onTrackInfoLoaded(item, result);
            else
                super.onResult(result);
        }
    }

    /**
     * Posted when an asset cannot be opened, so the dialog still shows the item's basic fields.
     */
    private class InfoLoadedTask implements Runnable
    {
        private final Audioplayer_1602190002_981123889a listActivity;
        private final AudioItem item;

        InfoLoadedTask(Audioplayer_1602190002_981123889a listActivity, AudioItem item)
        {
            this.listActivity = listActivity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.listActivity.onTrackInfoLoaded(item, ShoutcastInfo.none());
        }
    }

    /**
     * Only removes the progress dialog; no info dialog follows.
     */
    private class InfoErrorTask implements Runnable
    {
        private final Audioplayer_1602190002_981123889a listActivity;

        InfoErrorTask(Audioplayer_1602190002_981123889a listActivity)
        {
            this.listActivity = listActivity;
        }

        @Override
        public void run()
        {
            listActivity.removeDialog(DIALOG_METADATA);
        }
    }
}
