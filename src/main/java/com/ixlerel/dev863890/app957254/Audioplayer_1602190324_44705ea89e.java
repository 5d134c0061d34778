/*
 * Shows a list of audio tracks with play, pause, previous and next controls, shuffle and repeat
 * indicators, and per-track context actions for track info, sharing, caching and setting
 * ringtones. Playback runs in AudioService, which is bound in onStart and unbound in onStop;
 * commands reach it as intents through startService, and its state comes back as local broadcasts
 * handled by the inner receivers. The playlist is either built at once from resource arrays or,
 * when expandable, loaded, expanded and saved by the playlist manager service, which reports by
 * broadcast and hands the result over through its static current playlist. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the local playlist and the
 * service's. A background CacheUpdateTask reconciles each track's cache state with the files on
 * disk and with the track the service is playing.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1602190324_44705ea89e extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, TrackInfoScreen
{
    /**
     * Ids for the two managed dialogs. showDialog(PROGRESS_DIALOG) makes onPrepareDialog start a
     * track-info fetch, and once the info arrives showTrackInfo removes the progress dialog and
     * shows SHOW_TRACK_INFO in its place.
     */
    static final int SHOW_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG = 3;
    
    private static boolean initialized = true;
    
    /* package scope */ int appNameRes = -1;
    /**
     * Tint for play, pause, previous and next and for the title and time texts; applyThemeColors
     * overwrites it from the toolbar theme or from the light toolbar swatch color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors first sets
     * it equal to primaryColor and then derives it from the toolbar theme when one resolves.
     */
    private int secondaryColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved in
     * the instance state and compared with the no-track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;
    
    /**
     * Gate the ringtone, notification and alarm entries: buildContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected acts on the group only when the same flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    /**
     * Request code for the write-settings screen; onActivityResult matches it to resume a ringtone
     * request that was waiting on that permission.
     */
    private static final int SETTINGS_CODE = 50;
    
    /**
     * A ringtone request held across the permission and settings round trips: the type is 1, 2 or
     * 3 (ringtone, notification, alarm) and doubles as the permission request code, and
     * pendingTrackIndex is the playlist position; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * shareAllowed gates the share entry of the track context menu; shareMenuVisible decides in
     * onCreateOptionsMenu whether the share action stays on the toolbar or is removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    
    /**
     * Obtained in onCreate; all four receivers are registered on it in onStart and unregistered in
     * onStop, so broadcasts are handled only while the screen is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * The playlist on screen. It can be swapped for the service's own instance when both are the
     * same playlist, or for one the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM; 
    
    /**
     * A single toast reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Taken from the binder in onServiceConnected; null until the first connection and again after
     * onDestroy. Most handlers check it before sending commands.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it keeps onStart
     * from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBinding = false;

    /**
     * Cache service from its binder; null until connected, so cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only once the cache connection completes, so a second onStart before that moment binds
     * again.
     */
    private boolean cacheBound;
    private CacheRequest cacheRequest;
    /**
     * Reconciliation task started when the cache service connects; cancelled and cleared in
     * onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    
    private boolean retainingForConfigChange;

    /**
     * When true, the first track starts once both the playlist and the service exist; onCreate
     * sets it false and it is cleared whenever it is consumed.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; refreshPlaylistView or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Views looked up lazily on first use; onStop clears seekBar and trackTitleView so they are
     * found again, and a null trackTitleView also tells updateFromService to rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Phase of the paused-time blink, flipped on every blinkRunner tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info results
     * and errors are posted through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Recycler showing the playlist rows through PlaylistAdapter; layoutManager is also used to
     * save and restore the first visible row.
     */
    protected RecyclerView playlistView; 
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1602190324_44705ea89e_activity_title);
    }

    /**
     * Produces "audio_event": the literal is lower-cased and the suffix appended.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        // Layout holding the recycler, the controls stub and the ad container that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before onStart runs, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // True when the saved state shows a track-info dialog or a fetch in progress; it turns the
        // cached-playlist age limit to 0 below.
        boolean gettingTrackInfo = false;
        
        setToolbarTitle(R.string.Audioplayer_1602190324_44705ea89e_activity_title);

        // Inflates music_controls into the stub's place; when the layout has no such stub this
        // step is skipped.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the ID of the inflated layout itself
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            // A null result hides the stub so no empty space is left for the controls.
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
 
        // Each control is optional in the layout, so a missing button is simply left unwired; all
        // clicks land in onClick, which switches on the view id.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        // Tapping the indicators toggles shuffle and cycles repeat in onClick.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The recycler is required: unlike the buttons it is used without a null check here and
        // elsewhere.
        playlistView = findViewById(R.id.recycler);
        // Row changes never resize the recycler itself, so layout passes can skip measuring it
        // again.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means unset. The name resource is read from the app only once.
        if (appNameRes == -1)
            appNameRes = AppUtils.getAppNameRes(this);

        if (savedInstanceState != null)
        {
            // Restores whether the info dialog was up; the managed dialog is recreated by the
            // framework and onPrepareDialog refills it only while showingTrackInfo is true.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            streamWithoutStatus = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a track-info fetch was in flight; the progress dialog
            // comes back and onPrepareDialog restarts the fetch for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
                
            // The dialog texts and scroll offset come back so onPrepareDialog can redraw the
            // dialog without fetching again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored title is written back to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            
            // Restores the deferred spinner request and whether the refresh action belongs in the
            // menu, both read in onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
                
        // When the playlist manager is idle, the playlist is either requested from its saved copy
        // or built right here; otherwise the running load or expansion will deliver it by
        // broadcast.
        if (!Audioplayer_1602190324_44705ea89e_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays; true means the tracks must be expanded
            // by the playlist manager rather than read straight from the arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602190324_44705ea89e_track_types, R.array.Audioplayer_1602190324_44705ea89e_track_files);
            if (playlistExpandable)
            {
                // The playlist may be expandable: load the saved copy if it is
                // younger than 24 hours, otherwise it gets expanded anew.
                needRefreshAction = true;
                // The age limit is 1000*60*60*24 = 86,400,000 ms, one day; while a track-info
                // dialog is showing or being fetched, 0 is passed instead.
                loadPlaylistFromCache(!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else
            {
                // Non-expandable case: the playlist is built synchronously from the file, title,
                // description and type arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                
                // Folder prefixed to asset track paths in onPrepareDialog and passed to
                // SetRingtoneService.
                builder.folder = "Audioplayer_1602190324_44705ea89e/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audioplayer_1602190324_44705ea89e_track_files, R.array.Audioplayer_1602190324_44705ea89e_track_titles, R.array.Audioplayer_1602190324_44705ea89e_track_descriptions, R.array.Audioplayer_1602190324_44705ea89e_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                
                // Modes come from preferences, so the new playlist starts with the user's last
                // shuffle and repeat choices.
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                
                // The class name is the playlist id; expandPlaylist uses the same id, and the
                // download-and-play action sends it as PLAYLIST_ID.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; a recreated activity keeps the values
            // restored from the saved state.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602190324_44705ea89e_track_types, R.array.Audioplayer_1602190324_44705ea89e_track_files);
            
            // The spinner request is recorded even before the menu exists and is started when
            // onCreateOptionsMenu runs.
            if (Audioplayer_1602190324_44705ea89e_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Enable media volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Loads the content-placement ad into its container; onDelayedAdLoad repeats the same
        // call.
        AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) lastRotation = disp.getRotation();

        // -1 asks applyThemeColors to read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * Tints the controls: primaryColor goes to play, pause, previous, next, the title and both
     * time views, secondaryColor to the shuffle and repeat indicators. An argument of -1 means
     * read the color from the toolbar theme; when that theme id is 0 the field keeps its previous
     * value.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int idTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (idTheme != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, idTheme));
            }
        }
        else this.primaryColor = primaryColor;

        // Secondary starts equal to primary and is replaced only when the toolbar theme resolves,
        // so the indicators always get some tint.
        secondaryColor = this.primaryColor;
        int idTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (idTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, idTheme), this.primaryColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        img = findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        img = findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * The dark swatch color becomes the background of the controls bar and the light one the
     * primary tint; -1 for either keeps the current background or falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor)
    {
        if (darkColor != -1)
        {
            controlsBackgroundColor = darkColor; 
            // Looks up the controls bar by the stub's id; it is found only if the inflated layout
            // carries that id.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(lightColor);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key and this activity.
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * One checker for all instances of this activity, since the field is static.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Read again on each start, so a change made elsewhere is picked up when the screen comes
        // back.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent audioIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Cache service binding; its connection sets the cache file and starts the reconciliation
        // task.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so every start registers it exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; updateFromService then shows the stopped state,
        // and onServiceConnected calls it again with real data.
        updateFromService();
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only an expandable playlist reacts to a restart: an EXPANDED status starts another
        // expansion, a SAVED one reloads the saved copy with the one-day limit.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            
            PlaylistStatus status = Audioplayer_1602190324_44705ea89e_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFromCache(1000 * 60 * 60 * 24);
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
        
        // Saves the first visible row and, when a playlist exists, its playback state and current
        // index in the activity's own preferences.
        saveListPosition();
        
        retainingForConfigChange = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout); 
        AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The expandable playlist is saved each time the screen stops, unless the manager is
        // already saving or expanding and would write the file itself.
        if (playlistExpandable && !Audioplayer_1602190324_44705ea89e_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToCache();

        // cancel(true) may interrupt the task; it also checks isCancelled between tracks, so it
        // stops early.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // The connection is unbound even while binding is still pending, since bindService was
        // already called with it; both flags reset so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is nulled after unregistering, which is the signal onStart uses to
        // register it again.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Dropping these views makes the next use look them up again and lets updateFromService
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh spinner and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running track-info fetch is cancelled so it cannot deliver to a destroyed screen.
        if (pendingLoadTask != null)
        {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        // Clearing audioService makes later checks treat the service as gone.
        pendingItem = null;
        
        audioService = null;
        // A paused track leaves the time blinking; it ends with the screen.
        blinkRunner.stop();
        
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Saved only while a fetch is in flight; on restore its presence alone tells onCreate that
        // info was being fetched.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", streamWithoutStatus);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog view, so the restored dialog opens at the
        // same spot; when no dialog is showing the offset is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Saved so that the spinner and the refresh action come back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * True when the track arrays need expansion by the playlist manager; it decides the refresh
     * action, saving on stop and how onRestart reloads.
     */
    private boolean playlistExpandable;
    
    private void expandPlaylist()
    {
        // The EXPAND request goes to the playlist manager service; the result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1602190324_44705ea89e_PlaylistManager.class);

        // A playlist with no tracks added, carrying the folder, modes and id that the expanded
        // playlist should have.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1602190324_44705ea89e/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        // Set as the manager's current playlist before the service is started.
        Audioplayer_1602190324_44705ea89e_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // The manager gets resource ids, not contents, and reads the four arrays itself.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602190324_44705ea89e_track_files);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602190324_44705ea89e_track_titles);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602190324_44705ea89e_track_descriptions);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602190324_44705ea89e_track_types);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602190324_44705ea89e_playlist.json");
        // Asks the manager to save after expanding, so the next start can load the file named
        // above.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        // Shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter the first time and only swaps its playlist after that, so rows are
        // rebound, not rebuilt, on reloads.
        if (playlistView == null) return;

        // Set adapter on the RecyclerView
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1602190324_44705ea89e));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first row saved by saveListPosition.
        restoreListPosition();
        
        // A pending autoplay is handled only when both the playlist and the service exist;
        // otherwise onServiceConnected handles it later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist. Example: paused on this same playlist, nothing
                // starts; playing anything, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                    playTrack(autoPlayTrack);
                
                // Cleared whether or not playTrack ran, so the request fires at most once.
                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                    playTrack(0);
                
                autoPlayFirstTrack = false;
            }
        }
    }
    
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;
        
        playTrack(position);
        
        buildEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the local cursor, hands the whole playlist to the service and sends a play action
     * naming the track by index. The cursor moves even when the row or the service is missing and
     * nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null) 
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(position);
        // An index with no adapter row stops here, before the service sees anything.
        if (item == null) return;
        
        if (audioService == null) return;

        // The service gets this playlist with a zero retry count and autoplay off before the play
        // intent is sent.
        audioService.setPlaylist(playlist);
        // The track is chosen by the TRACK_INDEX extra on the intent, and the retry count is
        // reset to 0.
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        // The action and class come from the service instance, so the intent reaches the same
        // service.
        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
        startService(playerIntent);

        // Forces updateFromService to write the new track's title.
        trackTitleView = null;

        // With no live binding the play intent is also used to bind; onServiceConnected then
        // refreshes the screen instead of updateFromService here.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        else
            updateFromService();
    }
    
    /**
     * Activity-named private preferences for the repeat and shuffle modes; the list position goes
     * to the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlerel.dev863890.app957254.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode name; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next currentRepeatMode call reads the new
                // value.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Sets a shuffle mode on the local playlist and the service's, reshuffling when the mode is
     * SHUFFLE, then redraws the indicator and stores the mode name.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE always reshuffles, even when shuffle was already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist audioServicePlaylist = null;
        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when hasSameOrder reports it differs from
                // the local one, so one that already shares the freshly shuffled order is not
                // reshuffled.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Mode priority: the saved preference, then the local playlist, then the service, then OFF.
     * savedRepeatMode defaults to OFF, so the fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Same priority as currentRepeatMode, ending at SEQUENTIAL; the fallbacks again run only
     * without preferences.
     */
    private Playlist.ShuffleMode currentPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = savedPlaylistMode();
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode savedPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }
    
    private void restoreListPosition()
    {
        // Reads row 0 when no position was saved, so a first visit starts at the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Only a fully visible row counts; RecyclerView.NO_POSITION, for example with an empty
            // list, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // =============================================================================
    // === Options menu ============================================================
    // =============================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when visible, otherwise removed
        // from the menu.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // The refresh item is kept only for expandable playlists. Its reference lets
        // startRefreshAnimation expand it, and a start requested before the menu existed is
        // carried out now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Passes the inflater and menu to the superclass overload with true as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Set shuffle check mark
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null)
            {
                // Every mode other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleMode = submenu.findItem(currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) 
                    shuffleMode.setChecked(true);
            }
        }

        // Set repeat check mark
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                // Each repeat mode maps to one sub-item; itemId starts at the off item in case the
                // switch matches nothing.
                switch (currentRepeatMode())
                {
                case OFF: itemId = R.id.repeat_mode_off; break;
                case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                
                MenuItem repeatMode = submenu.findItem(itemId);
                if (repeatMode != null) 
                    repeatMode.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null until a menu holding the refresh action exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start was requested before refreshMenuItem existed; onCreateOptionsMenu
     * starts the spinner and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, so the refresh action is offered.
     */
    private boolean needRefreshAction;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) 
        {
        // Refresh keeps the list position and runs a new expansion through the playlist manager.
        case R.id.refresh:
            {
                consumed = true;
                saveListPosition();
                expandPlaylist();
                
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.goto_current_track:
            {
                consumed = true;
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            
        case R.id.stop:
            {
                consumed = true;
                // The stop action goes through startService to the bound service's class.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.share:
            {
                consumed = true;

                // The share text is built in three tiers: service text, local current item, then
                // the app name.
                String shareText = "";
                
                // With a prepared service, the text is "listening to" plus the now-playing text,
                // unless that text is empty or equals the no-track string, followed by the track
                // URI when it is shareable.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Example: now-playing text "Song A" with a shareable URI gives the
                    // listening_to text for "Song A", a space, then the URI.
                    if (nowPlayingText != null && 
                        nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is appended even when no now-playing text went in, in which case it
                    // stands alone.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service, the locally selected track is described by
                    // describeItem.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                // Falls back to a "listening to" line naming the app.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                
                // A plain-text ACTION_SEND lets the user pick the app to share with.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
            break;
        }

        if (!consumed)
            return super.onOptionsItemSelected(item);
        
        return true;
    }
    
    private boolean isPlayingThisPlaylist()
    {
        // True only when the bound service holds a playlist that isSamePlaylist reports equal to
        // the one on screen.
        return 
            audioService != null && 
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // The group id selects the action and the item id carries the track position;
            // onContextItemSelected reads both back. Group 6 is track info.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs a phone radio as well as the flag; notification and alarm
        // sounds need only their flags.
        if (ringtoneAllowed)
            if (this.hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in buildContextMenu; INVALID_POSITION (-1) is left
        // to the superclass.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        boolean consumed = false;

        Intent intent;

        switch (item.getGroupId())
        {
        // Groups 1 to 3 share one path: without write-settings access the settings screen comes
        // first, then the storage permission, then setAsRingtone.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    requestStorageThenSetRingtone(1, position);
                else
                    requestSettingsThenSetRingtone(1, position);
            }
            consumed = true;
            break;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestStorageThenSetRingtone(2, position);
                else
                    requestSettingsThenSetRingtone(2, position);
            }
            consumed = true;
            break;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestStorageThenSetRingtone(3, position);
                else
                    requestSettingsThenSetRingtone(3, position);
            }
            consumed = true;
            break;

        // Shares the chosen row rather than the playing track; a missing item or playlist shows an
        // error toast instead.
        case 4:
            if (shareAllowed)
            {
                intent = null;
                
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        String shareText = describeItem(currentItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, 
                                    AppUtils.getAppName(this, appNameRes));
                        }
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                    else 
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 

                if (intent != null)
                    startActivity(intent);
            }
            consumed = true;
            break;

        // Track info: pendingItem is recorded and the progress dialog shown, and onPrepareDialog
        // starts the matching fetch.
        case 6:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        pendingItem = currentItem;
                        showDialog(PROGRESS_DIALOG);
                     }
                }
            }
            consumed = true;
            break;
        
        // Download-and-play, for cacheable, non-live tracks only. A play intent for AudioService
        // is wrapped in a PendingIntent and handed to the cache service, which runs it once the
        // file is cached.
        case 11:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream())
                    {
                        // The request code is taken before the intents are built. It is the request
                        // code of the PendingIntent that starts playback once the download is
                        // cached.
                        int requestCode = IdGenerator.next();
                                
                        // Make an intent to download/play the file
                        final Playlist currentPlaylist = playlist;
                        final String title = currentItem.title;
                        // Beside the index, the play intent carries the player type, playlist id,
                        // manager prefix, optional title and a way to reload the saved playlist,
                        // so the service can play the track without this screen.
                        final Intent playerIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) 
                            playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_ID", currentPlaylist.id);
                        playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1602190324_44705ea89e_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1602190324_44705ea89e_PlaylistManager.createLoadIntent(this, "Audioplayer_1602190324_44705ea89e_playlist.json");
                        // The load intent gets its own request code. With flags 0, an existing
                        // equal PendingIntent with the same code would be returned with its old
                        // extras, so fresh codes keep each request's extras.
                        playerIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Create a PendingIntent that will start the music service
                        PendingIntent onCachedIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (onCachedIntent != null)
                        {
                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries it to the service.
                            if (audioCacheService != null)
                                audioCacheService.download(currentItem.uri, false, true, onCachedIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT", onCachedIntent);
                                startService(cacheIntent);
                            }
                            
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            consumed = true;
            break;

        case 12:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    // Download only: the same cacheable, non-live filter, with AUTOPLAY false when
                    // sent as an intent.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.requestDownload(currentItem.uri);
                        else
                        {
                            Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", currentItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            consumed = true;
            break;

        case 13:
            // Cancelling needs a bound cache service; without one the selection is consumed and
            // nothing happens.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null)
                {
                    audioCacheService.cancelDownload(currentItem.uri);
                }
            }

            consumed = true;
            break;

        // Groups 14 and 15 both play the chosen track as a row tap would.
        case 14:
            {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            consumed = true;
            break;

        case 15:
            {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            consumed = true;
            break;

        case 16:
            if (audioService != null)
            {
                // Pause and stop are sent only when the service plays this playlist and the track
                // is its current one. The service's retry count is reset first.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            consumed = true;
            break;

        case 17:
            if (audioService != null)
            {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            consumed = true;
            break;

        case 18:
            if (audioService != null && playlist != null)
            {
                boolean redraw = false;
                // Restart: for the current track of this playlist the service seeks to 0; either
                // way a bound cache service gets 0 stored for the track's URL, and the rows are
                // redrawn.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemValue(playlist.getUrl(position), 0);

                    redraw = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemValue(playlist.getUrl(position), 0);
                    redraw = true;
                }
                
                if (redraw)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            consumed = true;
            break;

        // Removes the cached copy, directly through a bound cache service or through a DELETE
        // intent otherwise.
        case 19:
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteCached(currentItem.uri);
                    else
                    {
                        Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", currentItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            consumed = true;
            break;
        }

        if (!consumed)
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Last step before setting a sound: ensures storage write permission, then maps type 1, 2 or 3
     * to the RingtoneManager type. The pending fields are set first so an asynchronous permission
     * result can find them.
     */
    private void requestStorageThenSetRingtone(int type, int position)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // Already granted: the sound is set at once and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains it first; only OK goes on to the
            // system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() 
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type, 1 to 3, is the request code, which
                            // onRequestPermissionsResult maps back to a RingtoneManager type.
                            ActivityCompat.requestPermissions(Audioplayer_1602190324_44705ea89e.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Cancel, Back and outside taps all clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }
            else
            {
                // No rationale needed, so the system permission request is shown at once.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Types outside 1 to 3 do nothing, but the pending fields are still cleared.
            switch (type)
            {
            case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share one listener, which tells them apart by the which argument; dismissal
        // without a button goes to onCancel.
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types used by requestStorageThenSetRingtone; other
        // codes go to the superclass.
        switch (requestCode)
        {
        case 1:
            // An empty grantResults counts as a denial, so nothing is set.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, granted or not, so a stale request never fires later.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Shows a confirm dialog; OK opens the system screen where the user can let this app write
     * settings, and onActivityResult resumes the request on return.
     */
    private void requestSettingsThenSetRingtone(final int type, int position)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() 
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Started for a result with SETTINGS_CODE so onActivityResult can tell
                        // this return apart.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev863890.app957254"));
                        startActivityForResult(intent, SETTINGS_CODE);
                    }
                    break;
                    
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }
    
    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The info dialog's content view, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; it is saved and restored, and onPrepareDialog fills the
     * dialog only when it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * Texts shown by the info dialog and its scroll offset, filled by fillTrackInfo and kept
     * across recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved so
     * the fetch can restart after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running fetcher, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    LoadTask pendingLoadTask;
    /**
     * Stream URL compared by isNewStream; a live stream with this URL skips the status fetch and
     * shows info without Shoutcast data.
     */
    volatile String streamWithoutStatus;
    
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        // Stream status is used only when info exists and differs from the none() value.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none())
        {
            String newline = System.getProperty ("line.separator");
            
            // Example: title "Radio" with song title "Tune" gives "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
                
            // Any non-zero status value counts as online.
            String statusString = getString(
                shoutcastInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            
            // Five lines: online or offline status (any non-zero status counts as online), current
            // and unique listeners, peak, maximum, then bitrate.
            trackInfoShoutcast = statusString + newline +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners ) + newline +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            // Without stream info, only the item title is shown, and the empty Shoutcast text
            // hides that section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    private boolean isNewStream(String url)
    {
        // A null URL is never new; any other URL is new unless it equals streamWithoutStatus.
        return url != null && !url.equals(streamWithoutStatus);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
        case SHOW_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent, since the AlertDialog supplies its own container; kept
                // in trackInfoView for later filling.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = 
                    new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)                                    
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                // Closing the dialog by OK or by cancel clears the flag, so it is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() 
                        {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            
        case PROGRESS_DIALOG:
            {
                // An indeterminate spinner with no fixed length, since the fetch time is unknown.
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the fetch and removes the dialog, so the next showDialog
                        // builds and prepares it fresh.
                        if (pendingLoadTask != null)
                        {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                
                dialog = progDialog;
            }
            break;
        
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case SHOW_TRACK_INFO:
            // Fills only while the flag is set and the view exists; each section with empty text
            // has its heading, divider and text hidden.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View divider;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) 
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) 
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) 
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) 
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) 
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog lays out its content;
                            // scrolling before layout has no height to scroll into.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                                });          
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;

        case PROGRESS_DIALOG:
            // Chooses a fetcher for the pending track: a live stream with a new URL is probed for
            // stream status, other live streams show at once, assets are read from a file
            // descriptor, and other tracks are fetched remotely.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Only a URL other than streamWithoutStatus is probed; the listener gets the
                    // item for its later call.
                    if (isNewStream(item.uri))
                    {
                        pendingItem = item;

                        StreamInfoFetcher.LookupListener listener = new ShowTrackInfoLookupListener(this, item);
                        
                        StreamInfoFetcher fetcher = new StreamInfoFetcher(listener);

                        pendingLoadTask = fetcher;
                        fetcher.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // Shown at once with none(), so the dialog has only the title and
                        // description.
                        showTrackInfo(item, ShoutcastInfo.none());
                    }
                }
                else
                {
                    pendingItem = item;

                    InfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    
                    // Each fetcher reports to the same TrackInfoLoadedCallback, which gets the
                    // item for its later call.
                    if (item.isAsset())
                    {
                        AssetInfoFetcher fetcher = new AssetInfoFetcher(listener);
                        pendingLoadTask = fetcher;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Audioplayer_1602190324_44705ea89e/playlist_1" and uri "a.mp3" open
                            // "Audioplayer_1602190324_44705ea89e/playlist_1/a.mp3".
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            // openFd can throw IOException, for example for a missing asset; that
                            // path is handled below.
                            fetcher.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException ex)
                        {
                            // On failure the pending state is cleared and ShowTrackInfoRunnable is
                            // posted for the item.
                            ex.printStackTrace();
                            pendingLoadTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                            {
                                // Posted to the main handler, so it runs after onPrepareDialog
                                // returns.
                                mainHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks go to the remote fetcher with the track URI.
                        RemoteInfoFetcher fetcher = new RemoteInfoFetcher(listener);
                        pendingLoadTask = fetcher;
                        fetcher.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // No pending item, for example when the progress dialog comes back without one,
                // posts the error runnable.
                if (mainHandler != null)
                {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    public void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        // Clears the fetch state at once, so a cancel or destroy arriving before the posted
        // runnable finds nothing to cancel.
        pendingLoadTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            // The dialog swap is posted to the main thread, so fetcher callbacks can call this
            // method.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, shoutcastInfo);
                    // A fresh info dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only when the
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    isNewStream(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // On return from the write-settings screen the grant is checked again, whatever result
        // code the screen gave.
        if (requestCode == SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                // With both pending values present, the request moves on to the storage permission
                // step.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStorageThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                // Still no grant: the pending request is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device
        // without a voice radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setAsRingtone(int position, int type)
    {
        // The checks run in order and each failure shows its own toast: storage mounted, playlist
        // present, index valid, not a live stream, and a phone for the ringtone type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show(); 
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
            return;
        }
        
        AudioItem currentItem = null;
        // An invalid position leaves currentItem null, which gives the could-not-get-item toast.
        if (playlist.isValidIndex(position))
            currentItem = playlist.getItem(position);
        
        if (currentItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
            return;
        }
        
        if (currentItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show(); 
            return;
        }
        
        // Only the ringtone type needs a phone radio; notification and alarm sounds pass on
        // devices without one.
        if (!hasPhoneService())
            if (type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

        // SetRingtoneService does the work with the item, folder and type; its RINGTONE_SET or
        // ERROR broadcast goes to SetRingtoneReceiver.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_ITEM", currentItem);
        setRingtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }
    
    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name for the error toasts.
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        default:
            // setAsRingtone passes only the three types mapped from 1 to 3, so this branch is
            // reached only by other callers.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }
    
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private String describeItem(AudioItem currentItem)
    {
        // Builds the "listening to" line for one track: the title, then artist, album and year in
        // parentheses, then the URI when shareable. Example: title "T", artist "A", year "Y", no
        // album gives "T (A, Y)".
        String shareText = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // the parts present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist; 
                        if (hasAlbum)
                        {
                            title += ", "; 
                            title += album;
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                
                // The URI goes after a space only for items whose hasShareableUri is true.
                if (currentItem.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem.uri;
                }
                
                shareText = title;
            }
            else
            {
                // Track has no title in the metadata
                String trackUri = currentItem.uri;
                // With no title, the URI alone is used; with neither, an empty string goes into
                // the format.
                if (trackUri != null && trackUri.length() > 0)
                    shareText = currentItem.uri;
            }
        }
        
        // The result is always wrapped in the listening_to format, even when the track text is
        // empty.
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View v)
    {
        // All controls wired in onCreate come here; the view id selects the action.
        if (v == null) return;
        
        switch (v.getId())
        {
        case R.id.play:
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the local playlist's current track, or index 0 without a playlist, after
                // handing the playlist to the service.
                playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case R.id.prev:
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // only the local cursor moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // Moving the cursor changes which row is marked, hence the full redraw.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
            }
            break;

        case R.id.indicator_shuffle:
            // A tap toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;

        case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each.
                switch (currentRepeatMode())
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
            break;
        }
    }
    
    private void startRefreshAnimation()
    {
        // With the refresh item present, its action view is expanded now; otherwise the request is
        // recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    
    /**
     * Collapses the spinner if the item exists and always drops a deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateFromService()
    {
        // Redraws the controls from the service. Without a seek bar in the layout nothing is
        // updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live values are shown only when the service plays this playlist; otherwise the
            // controls show the stopped state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when the view was dropped (after onStop or
                    // playTrack), when no text is set, or when it shows the no-track string.
                    if (trackTitleView == null || statusText == null || 
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition(); 
                    // -1 from the service means no position yet, shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration(); 
                    if (duration != -1)
                        setTotalTime(formatTime(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the once-per-second progressRunner while playing; it reschedules
                    // itself and stops once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunner, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) 
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                
                // Shows pause while playing and play otherwise.
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else
            {
                // Stopped state: disabled bar, zero times, play button, no-track title, steady
                // time text, and a row redraw so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; get() can yield null, which later
            // steps check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateFromService();

            // Resumes the paused-time blink when reconnecting to a paused service.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist,
                // without autoplay.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one and goes to the adapter, so the screen and the service change one
                    // object.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A pending autoplay is handled here when the service connects after the playlist
                // is ready.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            
            // Indicators are redrawn, since the playlist may have been replaced above.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The task is started here, so cache reconciliation begins only once the cache service
            // is reachable.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Sets the shared cache file, then merges this activity's own cache file into it; the
            // name says the merged file is deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadMergeAndDelete("Audioplayer_1602190324_44705ea89e_cache.dat");

            // owner must be set before execute, since doInBackground reads everything through it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.owner = Audioplayer_1602190324_44705ea89e.this;
            cacheUpdateTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheRequest is dropped along with the binding.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    
    /**
     * Turns the service's playback broadcasts into updates of the controls and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored.
            if (!isPlayingThisPlaylist()) return;

            String extra;
            
            if ("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED".equals(action))
            {
                extra = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state)
                {
                // Preparing shows the new track's title and the pause button and resets the
                // progress to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayButtonsVisible(true);

                    stopBlinking();
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                    
                // Playing re-reads everything from the service, including duration and the
                // progress timer.
                case Playing:
                    updateFromService();
                    setPlayButtonsVisible(true);
                    stopBlinking();
                    break;
                    
                // Paused shows the play button and blinks the current time.
                case Paused:
                    setPlayButtonsVisible(false);
                    startBlinking();
                    break;
                    
                // Stopped clears the progress and blanks the title, unless it already shows the
                // no-track string.
                case Stopped:
                    resetProgress();
                    setPlayButtonsVisible(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(""); 
                    break;

                default:
                    break;
                }
                
                // Every state change redraws the rows so the marked track matches.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                extra = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a stopped service with a real title
                // showing blanks it instead.
                if (extra == null || extra.length() == 0)
                    extra = getString(R.string.no_track);
                else if (audioService != null && 
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && 
                    !statusText.equals(getString(R.string.no_track)))
                {
                    extra = "";
                }
                setTrackTitle(extra);
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev863890.app957254.broadcast.ERROR".equals(action))
            {
                // Error messages go into the title line; a missing message leaves the title as it
                // is.
                extra = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
                if (extra != null)
                    setTrackTitle(extra);
            }
        }
    }

    /**
     * Registered for both the cache STATUS_CHANGE and LOADED actions, which lead to the same
     * redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, so the rows are redrawn.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR".equals(action);
        }
    }
    
    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only if it has
                // no playlist or holds the one being replaced.
                boolean updatePlaylist = audioService != null && 
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                
                // The current modes are read first and applied to the loaded playlist, so the
                // user's choices win over those in the file.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist savedPlaylist = Audioplayer_1602190324_44705ea89e_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    // The manager's static current playlist becomes the screen's playlist.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // The loaded playlist is saved again, with the modes just applied.
                    savePlaylistToCache();

                    // Pushes the loaded playlist to the service when updatePlaylist held,
                    // resetting its retry count.
                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateFromService();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that failed falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlaylist = audioService != null && 
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                // Same as the LOADED case, except that it is not saved here, because the EXPAND
                // request asked the manager to save after expanding.
                Playlist savedPlaylist = Audioplayer_1602190324_44705ea89e_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    // Only an expansion error stops the spinner; load and save errors are ignored
                    // here.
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

    private void applyLoadedPlaylist(Playlist saved)
    {
        // Hands a freshly loaded playlist to the service, carrying over the service's current
        // track and playback state; nothing happens without a service or a loaded playlist.
        if (audioService != null && saved != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // If the service plays neither our playlist nor one isSamePlaylist the loaded one,
                // the loaded playlist is not given to the service at all.
                if (!servicePlaylist.isSameAs(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(saved))
                        return;

                    // Find the service's current track in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise the track is found in the loaded list by item, then
                    // by URI. Example: index 3 holds another track, so the loaded list is
                    // searched, and -1 leaves its index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = saved.indexOf(currentItem);
                            if (index == -1)
                                index = saved.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // Only a valid index is applied to the loaded playlist.
                    if (saved.isValidIndex(index))
                        saved.setCurrentIndex(index);
                }
                // The loaded playlist takes the service's playback state whether or not the index
                // was mapped.
                saved.playbackState = audioService.getState();
            }

            // The service gets the loaded playlist even when it had none before.
            audioService.setPlaylist(saved);
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFile(String path)
    {
        // File names are relative to the cache directory; a null or empty name, or no cache
        // service, counts as not cached.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirPath(), path).exists();
    }

    /**
     * Runs off the main thread over every track, fixing cache flags and states against the files
     * on disk and the service's current track; it returns whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheUpdateTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * Screen whose playlist, services and views the task reads; set by the cache connection
         * before execute.
         */
        Audioplayer_1602190324_44705ea89e owner;
        
        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean updated = false;
            
            // Without a playlist or cache service nothing is checked and false is returned.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // With a service, the loop also matches each track to the one the service is
                    // playing.
                    boolean hasCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // A placeholder item stands in when the service plays another playlist, so no
                    // track matches it.
                    AudioItem serviceItem = hasCurrentPlaylist ? 
                        owner.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int size = owner.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) continue;

                        String uri = playlistItem.uri;

                        boolean isServiceItem = playlistItem.isSameTrack(serviceItem);

                        if (owner.audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A track flagged cached loses the flag when caching is disabled or
                            // its file is gone.
                            if (cacheItem.cached)
                            {
                                // Is it still in the cache?
                                if (!(cacheEnabled && owner.isCachedFile(cacheItem.fileName)))
                                {
                                    // It's been moved or deleted
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                // A downloaded track not yet flagged is flagged if its file
                                // exists, or reset to NONE if not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean keep = cacheEnabled && owner.isCachedFile(cacheItem.fileName);
                                    if (keep)
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued tracks are requested, but only
                            // cacheable, non-live ones.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                {
                                    owner.audioCacheService.requestDownload(playlistItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A track still marked playing or streaming that is not the
                                // service's current track is set to STOPPED.
                                if (!hasCurrentPlaylist || !isServiceItem)
                                {
                                    // This track is no longer playing 
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused, whether or not it had a cache entry.
                        if (hasCurrentPlaylist && isServiceItem)
                        {
                            if (owner.audioService.isPlaying()) 
                            {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);

                                updated = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the flag and file checks run; play states are left
                    // alone.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) continue;

                        String uri = playlistItem.uri;
                        if (owner.audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                // Is it still in the cache?
                                if (cacheEnabled && owner.isCachedFile(cacheItem.fileName))
                                {
                                    // Keep it ... 
                                }
                                else
                                {
                                    // It's been moved or deleted
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean keep = cacheEnabled && owner.isCachedFile(cacheItem.fileName);
                                    if (keep)
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any flag or state changed.
            return updated;
        }
        
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Redraws only for a finished, non-cancelled run that changed something.
            if (!isCancelled() && updated)
            {
                if (owner.playlistView != null)
                {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void loadPlaylistFromCache(long ageLimit)
    {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.LOAD", null, this, Audioplayer_1602190324_44705ea89e_PlaylistManager.class);
        // The manager loads this file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602190324_44705ea89e_playlist.json");
        // Maximum age of the saved file in milliseconds, for example one day as 86,400,000.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    private void savePlaylistToCache()
    {
        // Ask the playlist manager to save the current playlist
        Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.SAVE", null, this, Audioplayer_1602190324_44705ea89e_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602190324_44705ea89e_playlist.json");
        // The playlist to save goes through the manager's static field, set before the service
        // starts.
        Audioplayer_1602190324_44705ea89e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean playing)
    {
        // Pause shows only when playing is true and the service plays this playlist; in every
        // other case play shows. Exactly one of the two is visible when both exist.
        boolean active = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else 
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it primary; every other mode restores
            // the shuffle icon with the secondary tint.
            switch (shuffleMode)
            {
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // ALL_TRACKS shows the repeat icon in primary, ONE_TRACK the repeat-one icon in
            // primary, and OFF the repeat icon in secondary.
            switch (repeatMode)
            {
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateIndicators()
    {
        // Both indicators follow the saved modes, read through the same priority as the menu.
        updateShuffleIndicator(currentPlaylistMode());
        updateRepeatIndicator(currentRepeatMode());
    }
    
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The toast is made once with empty text and then reused.
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    private void setTrackTitle(String title)
    {
        // The text is kept even when the view is missing, so it is still saved and compared later.
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    private static String formatTime(int millis)
    {
        // Formats a position or duration for the time views through TimeFormat.
        return TimeFormat.format(millis);
    }

    private void resetProgress()
    {
        // Looks the seek bar up again if onStop dropped it.
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    
    private void startBlinking()
    {
        if (blinkRunner != null)
            blinkRunner.start();
    }
    
    private void stopBlinking()
    {
        // Only acts once the current-time view is known; the view is forced visible so it cannot
        // stay hidden mid-blink.
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; the tick rate belongs
     * to BlinkTimer.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() 
    {
        @Override
        public void run() 
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The phase flips only while the view exists.
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service position into the seek bar and time text, rescheduling itself every 1000
     * ms while the service plays.
     */
    private Runnable progressRunner = new Runnable() 
    {
        @Override
        public void run() 
        {
            // A cleared service ends the chain.
            if (audioService == null)
                return;

            // A null seek bar, as after onStop, also ends the chain, since the reschedule happens
            // only inside this check.
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Not playing any more: the runner is not posted again, and the next start comes
                // from updateFromService.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunner, 1000);
            }
        }
    };
}
