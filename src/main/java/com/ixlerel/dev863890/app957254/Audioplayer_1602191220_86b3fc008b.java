/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, per-track context actions and a track-info dialog, while playback itself
 * runs in AudioService. onStart binds AudioService and AudioCacheService and registers four
 * local-broadcast receivers, and onStop unbinds the services and unregisters the receivers, after
 * first asking the playlist manager to save an expandable list. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * playlist manager service, whose PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED
 * broadcasts are handled by PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's copy. The service's state
 * broadcasts drive the seek bar, title and play/pause buttons.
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
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through View.OnClickListener, and row taps and
 * context-menu builds through the two PlaylistAdapter listener interfaces; refreshPlaylistView
 * passes this activity to the adapter for those roles.
 */
public class Audioplayer_1602191220_86b3fc008b extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable passes this activity and the key "material" to
     * it.
     */
    private static AndromoActivity.ParentActivityChecker parentNavigation = new AndromoActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602191220_86b3fc008b_activity_title);
    }

    /**
     * Background color for the music controls. onToolbarSwatchReady stores it only when the swatch
     * is not -1, so until then it stays 0.
     */
    private int swatchColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True while the track-info dialog is open. OK and cancel in that dialog reset it. It is saved
     * as "ShowingTrackInfo", and after recreation it makes onCreate load the playlist with a max
     * age of 0 and lets onPrepareDialog fill the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and several handlers compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
     * ignored. Any other position goes to playTrackAt, which still needs the adapter to have an
     * item at that index.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Order matters here. The controls are inflated and wired before the RecyclerView is set up,
     * saved state is read before the playlist decision that depends on showingTrackInfo and
     * pendingTrack, and toolbar colors come last so they reach the freshly inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1602191220_86b3fc008b_activity_title);
        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it. If inflation yields nothing,
        // the stub is hidden so it takes no space.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if(inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
        // without searching again. The null checks let the layout leave either button out.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }
        // restoreListPosition and saveListPosition later need this RecyclerView and its layout
        // manager to scroll to, and read, the first visible row.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks a name resource not yet looked up. Any other value is kept.
        if(appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;

        // Restores everything onSaveInstanceState wrote, under the same keys. statusText is pushed
        // back to the title view at once, while the track-info strings wait for onPrepareDialog.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            streamWithoutStatus = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingTrackInfo records that a track-info fetch was pending before recreation.
            // It makes the playlist load below accept a file of any age.
            if(pendingTrack != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, so a rotation does not restart the
        // track. -1, the default, means no track was asked for.
        if(intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst is cleared here, so refreshPlaylistView and the service connection
        // auto-play only an index taken from the intent.
        autoPlayFirst = false;
        // When the playlist manager is neither loading nor expanding, this instance decides how to
        // get a playlist. Otherwise a request from an earlier instance is still running, its
        // result will arrive as a broadcast, and only the refresh flags are set up here.
        if(!Audioplayer_1602191220_86b3fc008b_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1602191220_86b3fc008b_track_types, R.array.Audioplayer_1602191220_86b3fc008b_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, for a normal start.
                // It is 0 when track info was showing or being fetched before recreation.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types), so the view is filled at once without
                // waiting for a broadcast.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audioplayer_1602191220_86b3fc008b/playlist_3";
                Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this,
                        R.array.Audioplayer_1602191220_86b3fc008b_track_files, R.array.Audioplayer_1602191220_86b3fc008b_track_titles,
                        R.array.Audioplayer_1602191220_86b3fc008b_track_descriptions, R.array.Audioplayer_1602191220_86b3fc008b_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the class name, the same value expandPlaylist gives its builder, so
                // playlists built on either path carry one id.
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start there are no restored flags, so they are recomputed from the
            // resource arrays. After recreation the saved values are kept.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audioplayer_1602191220_86b3fc008b_track_types,
                                R.array.Audioplayer_1602191220_86b3fc008b_track_files);
            }
            // An expansion that is still running gets the refresh action back. updateRefreshAction
            // defers this until the options menu exists.
            if(Audioplayer_1602191220_86b3fc008b_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // While this activity is in front, the hardware volume keys change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adlayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adlayout, AdConfig.Placement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // applyToolbarColors treats Color.WHITE as "take colors from the toolbar theme"; it is
        // used here before any swatch has arrived.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Picks a primary and a secondary color and tints the controls with them. Color.WHITE means
     * the primary is looked up in the toolbar theme, and any other value is used as is. The
     * secondary comes from the theme, given the primary, and equals the primary when there is no
     * toolbar theme. Play, pause, previous, next and the time and title texts get the primary. The
     * shuffle and repeat indicators get the secondary, which updateShuffleIcon and
     * updateRepeatIcon swap for the primary when a mode is on.
     */
    private void applyToolbarColors(final int swatchTitleColor) {
        if (swatchTitleColor == Color.WHITE) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unset. primaryColor then keeps its earlier
            // value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchTitleColor;
        }
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none was found. In that case the controls' background is left alone,
     * but the title color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(swatchTitleColor);
    }

    /**
     * Builds "audio_event" by lowercasing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Start values that applyToolbarColors replaces. They stay when the white case finds no
     * toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Reads the player type, binds the playback and cache services, registers the receivers and
     * then refreshes the seek bar. Until onServiceConnected runs, audioService may be null, so
     * updateSeekBar shows the idle state here. The connection callback calls updateSeekBar again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending marks a bindService call that has not connected yet, so a second onStart
        // does not bind twice. onStop unbinds in both states.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all four, so every start registers exactly once.
        if(audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status expands the list
     * again through the manager, and SAVED reloads the saved file with a one-day max age
     * (86,400,000 ms). Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audioplayer_1602191220_86b3fc008b_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
        // Scroll position and playback state are written here so restoreListPosition finds them
        // when the list is rebuilt.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Loads the content ad again into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adlayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adlayout, AdConfig.Placement.CONTENT);
    }

    /**
     * Tears down what onStart set up. The playlist is saved first, unless the manager is already
     * saving or expanding. The cache-state task is cancelled before the cache service is unbound,
     * and its loop checks isCancelled so it ends early. Cached views are dropped so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audioplayer_1602191220_86b3fc008b_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // unbindService is also called when the bind is only pending, because bindService has
        // already been called with this connection.
        if(serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears startProgressWhenReady, so a menu built later
        // does not expand it again.
        clearRefreshAction();
    }

    /**
     * Cancels a running track-info fetch and clears pendingTrack and audioService before the
     * activity goes.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // A paused track leaves the time blinking; it ends with the screen.
        titleBlinker.stop();
        super.onDestroy();
    }

    private boolean configRetained;

    /**
     * Set during recreation for a configuration change. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys. pendingTrack is written
     * only while a fetch is running, and its presence after a restore is what makes onCreate treat
     * the fetch as pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", streamWithoutStatus);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown.
        // Otherwise no offset is written, and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays. Before the
     * service starts, an empty playlist with this activity's folder, modes and id is set as the
     * manager's current playlist. The intent carries the four array ids, the save file name and
     * SAVE_AFTER_EXPANDING. The answer arrives as PLAYLIST_EXPANDED, and the refresh action stays
     * expanded until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1602191220_86b3fc008b_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audioplayer_1602191220_86b3fc008b/playlist_3";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        final Playlist lastPlaylist = playlistBuilder.build();
        Audioplayer_1602191220_86b3fc008b_PlaylistManager.setCurrentPlaylist(lastPlaylist);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602191220_86b3fc008b_track_files);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602191220_86b3fc008b_track_titles);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602191220_86b3fc008b_track_descriptions);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602191220_86b3fc008b_track_types);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602191220_86b3fc008b_playlist.json");
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Binds the playlist to the list and may start playback. The adapter is created once; later
     * calls only hand it the new playlist. The saved scroll position is applied next. Autoplay
     * needs both a playlist and a bound service.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1602191220_86b3fc008b));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // autoplay
        if(playlist != null && audioService != null) {
            if(autoPlayIndex >= 0) {
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts if the service is stopped, or if it is
                // paused on a different playlist. A service paused on this same playlist stays
                // paused, and one that is playing is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                // The index is used once and cleared whether or not playback started, so a later
                // refresh does not replay it.
                autoPlayIndex = -1;
            } else {
                if(!autoPlayFirst) return;
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Starts playback of one row. The local current index is set first, and then the adapter must
     * have an item at that index, or nothing is sent. The service gets this playlist, its retry
     * count and its own auto-play are reset, and a play intent carrying the index is started. The
     * title view cache is dropped so the next setTrackTitle finds the view again. If the service
     * is not bound, the same intent is used to bind, and the seek bar is updated when the
     * connection arrives.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null? adapter.getItem(index): null;
        if(audioItem == null) return;
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the service plays a playlist that isSamePlaylist the one shown here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
	 * Context menu
	 */
    private int pendingTrackIndex = -1;
    /**
     * Adds entries whose item id is the row position and whose group id is the action;
     * onContextItemSelected reads both back. The track-info entry needs an item at the position,
     * and the ringtone entry also needs a phone type other than NONE. With the flag fields as set
     * below, only the track-info and share entries are added.
     */
    @Override
    public final void buildContextMenu(final ContextMenu menu, final int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_DETAILS, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled) {
                if(hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_URL, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 3 also serve as the request codes passed to requestPermissions and read back in
     * onRequestPermissionsResult. They must therefore stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS_PERMISSIONS.
     */
    private static final int CONTEXT_MENU_GROUP_DETAILS = 6;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_URL = 4;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_HERE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Dispatches on the group id and takes the position from the item id. Every handled group
     * returns true, even when a null playlist, a missing item or a disabled flag meant nothing was
     * done. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist position. -1 marks an entry not built by
        // buildContextMenu, and those go to the superclass.
        final int position = item.getItemId();
        if(position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_DETAILS: {
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // The fetch is not started here. showDialog triggers onPrepareDialog,
                        // which reads pendingTrack and starts the matching fetcher.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Setting a sound takes up to three steps. On API 23 and later the write-settings
            // access is asked for first, then the storage permission, and only then does
            // startRingtoneService run. Each step records the type and position in the pending
            // fields for the asynchronous answer.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if(notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if(alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SHARE_URL: {
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            final String nowPlaying = buildNowPlayingText(track);
                            // When the built text is empty, the share falls back to a "listening
                            // to" line with the app name.
                            String listeningTo = nowPlaying.length() == 0 ?
                                    getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads the track and plays it when the download is done. The play intent is
            // wrapped in a PendingIntent for the cache service to fire later. It carries the
            // position, the playlist id, the manager's action prefix, the title if there is one,
            // and a second PendingIntent that loads the saved playlist file.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped without feedback.
                    if(audioItem != null && audioItem.isCacheable()) {
                        if(!audioItem.type.isLiveStream()) {
                            // Both PendingIntents get fresh request codes from IdGenerator.
                            // PendingIntents that differ only in extras are matched as the same
                            // one, and with flags 0 an existing one keeps its old extras. Unique
                            // codes therefore keep each download's position and title.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.ixlerel.dev863890.app957254.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1602191220_86b3fc008b_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audioplayer_1602191220_86b3fc008b_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1602191220_86b3fc008b_playlist.json");
                            intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent starts the service with the same uri, AUTOPLAY
                                // set to true and the PendingIntent to fire.
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable()) {
                        if(!audioItem.type.isLiveStream()) {
                            // Works like download-and-play but without an autoplay intent, through
                            // the bound service or a DOWNLOAD intent with AUTOPLAY set to false.
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service. There is no intent fallback here, unlike
                // download and delete.
                if(playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY_FROM_HERE: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUP_PAUSE: {
                if(audioService != null && playlist != null) {
                    final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Acts only when the service is playing this playlist and the row is its
                    // current track, so pausing from another row's menu does nothing.
                    if(isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if(audioService != null && playlist != null) {
                    final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_REWIND: {
                if(audioService != null && playlist != null) {
                    boolean adapterChanged = false;
                    // For the current track, the service also seeks to 0. For any other row, only
                    // the cache entry's value for its url is set to 0. Without a bound cache
                    // service, a non-current row is left unchanged and the list is not redrawn.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUrl(position), 0);
                        }
                        adapterChanged = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUrl(position), 0);
                        adapterChanged = true;
                    }
                    if(adapterChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_DELETE_CACHE: {
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /*
	 * System ringtones
	 */
    private int pendingPermissionType = -1;

	/**
	 * The storage step, reached once write settings are allowed. The type and position are stored
	 * because the answer comes back later, in onRequestPermissionsResult or through the rationale
	 * dialog. When storage permission is already granted, the service starts at once and the
	 * pending fields are cleared. Otherwise the type itself is the request code.
	 */
	private void requestStoragePermission(final int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
     		final boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
     		if(shouldShowRequestPermissionRationale) {
     			final String text = getString(R.string.file_save_permission_request);
     			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      			  @Override
      			  public final void onClick(final DialogInterface dialog, final int which) {
      				  switch(which) {
      				  	case Dialog.BUTTON_POSITIVE: {
  						  // pendingPermissionType equals type here, so the request code again
  						  // names the sound type.
  						  ActivityCompat.requestPermissions(Audioplayer_1602191220_86b3fc008b.this,
  								  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
      				  		break;
      				  	}
      				  	default: {
      				  	    pendingPermissionType = -1;
                            pendingTrackIndex = -1;
      				  		break;
      				  	}
      				  }
      			  }
     			};
     			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
     				@Override
     	            public final void onCancel(DialogInterface dialog) {
             		    pendingPermissionType = -1;
                        pendingTrackIndex = -1;
     				}
     			};
     			// The rationale comes first. Only OK goes on to the system request; Cancel or
     			// dismissing clears the pending fields.
     			showConfirmDialog(text, listener, cancelListener);
     		} else {
  				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
     		}
        } else {
        	// Maps the group id to its RingtoneManager type; the same mapping is repeated in
        	// onRequestPermissionsResult.
        	switch(type) {
        		case CONTEXT_MENU_GROUP_RINGTONE: {
        			startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
        			break;
        		}
        		case CONTEXT_MENU_GROUP_NOTIFICATION: {
        			startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		}
        		case CONTEXT_MENU_GROUP_ALARM: {
        			startRingtoneService(index, RingtoneManager.TYPE_ALARM);
        			break;
        		}
        	}
    	    pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
	}

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers the back key and outside taps, which press no button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog =
                new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

	/**
	 * The request code is the sound type, and pendingTrackIndex gives the row. The pending fields
	 * are cleared after every result, including a denial and codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}

    /**
     * Request code for the system write-settings screen, kept apart from the group ids 1 to 3 that
     * serve as permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /**
     * Explains why access to system settings is needed and, on OK, opens the system screen for
     * this package. onActivityResult then checks canWriteSettings again rather than relying on the
     * result code. Cancel or dismissing clears the pending fields.
     */
    private void requestWriteSettings(final int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        final String text = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev863890.app957254"));
                        // The result comes back in onActivityResult
                        Audioplayer_1602191220_86b3fc008b.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * Below API 23 (M) there is no run-time check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata, then shows the
     * dialog. The task and pending item are cleared at once. The field writes and dialog calls are
     * posted to handler, so they run on the thread that built the activity even when a fetcher
     * calls back from elsewhere.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metaData) {
        trackInfoTask = null;
        pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // ShoutcastInfo.none() is compared by identity, so only that shared value or
                    // null counts as no metadata.
                    if (metaData == null || metaData == ShoutcastInfo.none()) {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    } else {
                        final String separator = System.getProperty("line.separator");
                        if(metaData.getSongTitle().length() > 0) {
                            // Example: the item title "Radio One" and the song "Tune" give "Radio
                            // One", two line separators, then "Tune", so the song sits in its own
                            // paragraph. An empty song title leaves the item title alone.
                            trackTitle = audioItem.title + separator + separator + metaData.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // filled into its string resource.
                        trackShoutcast =
                                getString(metaData.status != 0x00 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                    getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, metaData.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, metaData.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStream(audioItem.uri);
                }
            });
        }
    }

    // The three steps the track-info helpers take around filling the fields.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrack() {
        pendingTrack = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /*
	 * Track info dialog
	 */
    String trackTitle;
    /**
     * These strings and trackTitle above are what DIALOG_TRACK_INFO shows. They are saved and
     * restored so the dialog can be filled again after recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows and is reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set from the context menu and cleared by
     * showTrackInfo, a failure or a cancel. It is saved so that a fetch cut off by recreation
     * restarts when the progress dialog is shown again.
     */
    AudioItem pendingTrack;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The running fetcher. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    LoadTask trackInfoTask;

    /**
     * The url that isNewStream compares against, saved and restored under "LastBad7Html". volatile
     * makes a write from another thread visible to the UI thread.
     */
    volatile String streamWithoutStatus;

    /**
     * A url equal to streamWithoutStatus is not fetched again, and its track info is shown without
     * stream metadata. A null url never counts as new.
     */
    private boolean isNewStream(final String url) {
        return url != null && !url.equals(streamWithoutStatus);
    }

    /**
     * Managed dialogs. DIALOG_PROGRESS is the progress dialog shown while fetching, and
     * DIALOG_TRACK_INFO shows the result. Both are removed with removeDialog after use, so they are
     * built fresh here on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch(id) {
            case Audioplayer_1602191220_86b3fc008b.DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel both clear
                // showingTrackInfo, so a closed dialog is not filled again after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audioplayer_1602191220_86b3fc008b.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1602191220_86b3fc008b.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case Audioplayer_1602191220_86b3fc008b.DIALOG_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending item
                // and removes the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audioplayer_1602191220_86b3fc008b.this.trackInfoTask != null) {
                            Audioplayer_1602191220_86b3fc008b.this.trackInfoTask.cancel(true);
                            Audioplayer_1602191220_86b3fc008b.this.trackInfoTask = null;
                            Audioplayer_1602191220_86b3fc008b.this.pendingTrack = null;
                            Audioplayer_1602191220_86b3fc008b.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        } // switch
    }

    /**
     * Runs on every showDialog, including the automatic re-show of managed dialogs after
     * recreation. For DIALOG_PROGRESS that restarts the fetch for the restored pendingTrack.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Each of the five sections shows its heading, line and text only when its string is
            // non-empty, and hides all three otherwise, so a reused dialog does not keep text from
            // an earlier track. The title instead falls back to a "no title" string.
            case DIALOG_TRACK_INFO: {
                if(showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        if(trackTitle != null && trackTitle.length() > 0) {
                            titleTextView.setText(trackTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        final View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View lineView = trackInfoView.findViewById(R.id.artist_line);
                        final TextView textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingView = trackInfoView.findViewById(R.id.album_heading);
                        final View lineView = trackInfoView.findViewById(R.id.album_line);
                        final TextView textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingView = trackInfoView.findViewById(R.id.year_heading);
                        final View lineView = trackInfoView.findViewById(R.id.year_line);
                        final TextView textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingView = trackInfoView.findViewById(R.id.description_heading);
                        final View lineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    // The scroll is posted so it runs after the text is laid out.
                                    // Scrolling before layout would have no content height to move
                                    // within.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Picks the fetcher by item kind. Live streams fetch stream metadata, assets read
                // tags through an asset file descriptor, and anything else is fetched from its
                // url. With no pending track, the progress dialog is closed with a failure toast.
                final AudioItem audioItem = pendingTrack;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // For a stream whose url equals streamWithoutStatus, the metadata fetch is
                        // skipped and the item's own fields are shown with no metadata.
                        if(isNewStream(audioItem.uri)) {
                            pendingTrack = audioItem;
                            final StreamInfoFetcher.LookupListener listener = new Audioplayer_1602191220_86b3fc008b_StreamInfoListener(this, audioItem);
                            final StreamInfoFetcher task = new StreamInfoFetcher(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.none());
                        }
                    } else {
                        pendingTrack = audioItem;
                        final InfoCallback listener = new Audioplayer_1602191220_86b3fc008b_TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetInfoFetcher task = new AssetInfoFetcher(listener);
                            trackInfoTask = task;
                            try {
                                // Assets live under the playlist folder. Folder
                                // "Audioplayer_1602191220_86b3fc008b/playlist_3" and url
                                // "song.mp3" give
                                // "Audioplayer_1602191220_86b3fc008b/playlist_3/song.mp3". An
                                // empty folder, or no list yet (the dialog is restored before
                                // the list loads), leaves the url unchanged.
                                String path = audioItem.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                if (directory != null && !"".equals(directory)) {
                                    path = directory + "/" + path;
                                }
                                // AssetManager.openFd works only for assets stored uncompressed. A
                                // missing or compressed asset throws an IOException, which the
                                // catch below handles.
                                task.execute(getAssets().openFd(path));
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    handler.post(new Audioplayer_1602191220_86b3fc008b_NoInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            final RemoteInfoFetcher task = new RemoteInfoFetcher(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    if(handler != null) {
                        handler.post(new Audioplayer_1602191220_86b3fc008b_FailureRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Callback for the stream-metadata fetch. A result that is not a ShoutcastInfo, which for this
     * parameter type can only be null, is shown as ShoutcastInfo.none(). An error is handled the
     * same way, so the user still sees the item's own title and description.
     */
    class Listener implements StreamInfoFetcher.LookupListener {
        private AudioItem audioItem;
        Listener(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }
        @Override
        public void onResult(final ShoutcastInfo info) {
            if(info instanceof ShoutcastInfo) {
                showTrackInfo(audioItem, info);
            } else {
                showTrackInfo(audioItem, ShoutcastInfo.none());
            }
        }
        /**
         * Cancel only closes the progress dialog, and posts that to handler like the other dialog
         * work.
         */
        public final void onCancel() {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
        @Override
        public final void onError(final String url, final int code) {
            showTrackInfo(audioItem, ShoutcastInfo.none());
        }
    } //class Listener implements StreamInfoFetcher.LookupListener

    /**
     * Callback for tag info of files and assets. A null result is handled like
     * an exception, showing the item's own title and description.
     */
    class AudioItemListener implements InfoCallback {
        private AudioItem audioItem;
        AudioItemListener(final AudioItem audioItem) {
            this.audioItem = audioItem;
        }
        /**
         * The field writes and showDialog are posted to handler, so they run on the activity's
         * thread whatever thread delivers the info.
         */
        @Override
        public void onInfoLoaded(final TrackInfo info) {
            if(info != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                            trackTitle = info.title;
                            trackArtist = info.artist;
                            trackAlbum = info.album;
                            trackYear = info.year;
                            trackShoutcast = "";
                            trackDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            } else {
                // A null result reuses the exception path, which fills the fields from the item
                // itself.
                onException(null);
            }
        }
        public final void onCancel() {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
        /**
         * Artist, album and year are emptied, so onPrepareDialog hides their sections instead of
         * showing values from an earlier track.
         */
        public final void onException(final Throwable ex) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                        trackTitle = audioItem.title;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackShoutcast = "";
                        trackDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    } //class AudioItemListener implements InfoCallback

    /**
     * Returns from the system write-settings screen. If access is now granted and both pending
     * fields are set, the flow goes on to the storage step with the same type and row. Otherwise
     * the pending request is dropped. Every result then reaches the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSIONS: {
                if (canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyAvailable = true;
        // There is no telephony service on this device.
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // A null TelephonyManager counts as available; only a phone type of NONE reports no
            // telephony.
            telephonyAvailable = false;
        }
        return telephonyAvailable;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and an item at the index
     * exist, that the item is not a live stream, and, for a ringtone, that the device has
     * telephony. Each failure shows its own toast. On success, SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void startRingtoneService(final int index, final int type) {
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if(isExternalStorageMounted) {
            if(playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(index)? playlist.getItem(index): null;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean telephonyAvailable = hasTelephony();
                        if(!telephonyAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the toasts. Callers pass only the three types
     * chosen in this activity; any other value throws.
     */
    private String getTypeLabel(final int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only mounts and removed media fail the check.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // "Listening to" text: title with artist, album and year, plus the url where it may be shared.
    private String buildNowPlayingText(final AudioItem item) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
        // With a shareable uri, a space and the uri follow. Without a title the uri alone is used,
        // and a null item gives empty text. The result is then put through the listening_to
        // format.
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes each control button by id. Play sends the local current index, or 0 without a
     * playlist. Previous and next move the service when it plays this playlist; otherwise they
     * only move the local index and redraw the list, without starting playback. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if(view == null) return;
        final int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs when the playback service binds. It takes the service object, refreshes the seek bar,
     * starts blinking if this playlist is paused, reconciles the two playlists and then handles
     * any pending autoplay. Autoplay comes last so it uses the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Retrieve the service object
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            // serviceBound turns true only here, once the binder has arrived, and not when
            // bindService is called.
            serviceBound = true;

            updateSeekBar();

            if(audioService != null && isPlayingPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist the local one replaces the local
                // instance and the adapter's, so both show the same order and current track. An
                // empty or missing service playlist gets the local one instead. A different
                // service playlist is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so it is given the local one with its
                    // retry count and auto-play reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // autoplay
                if(autoPlayIndex >= 0) {
                    // Autoplay needs the service, which is why it is tried here as well as in
                    // refreshPlaylistView. Whichever of the two first runs with both a playlist
                    // and the service uses up the index.
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    }; // private ServiceConnection playerConnection = new ServiceConnection()

    /**
     * Runs when the cache service binds. It sets "audio_cache.dat" as the current cache file,
     * passes this activity's own cache file name to loadMergeAndDelete, and starts a
     * CacheStateTask to bring item states in line. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Retrieve the service object
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadMergeAndDelete("Audioplayer_1602191220_86b3fc008b_cache.dat");
            loadTask = new CacheStateTask();
            loadTask.activity = Audioplayer_1602191220_86b3fc008b.this;
            loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    }; // private ServiceConnection cacheConnection = new ServiceConnection()

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Looked-up views are cached in fields. onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private void setCurrentTimeText(final String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Used while this playlist is paused. titleBlinker toggles the current-time text, not the
     * title.
     */
    private void startTitleBlink() {
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, since the blinker may have left it hidden.
     * Nothing happens until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, as for a stopped track.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing new toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if(text == null || text.length() <= 0) return;
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * SHUFFLE tints the existing drawable with the primary color. Any other mode restores the
     * shuffle drawable and tints it with the secondary color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if(shuffle == null) return;
        switch (playlistMode) {
            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL: // Fall-through.
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint. ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if(repeat == null) return;
        switch (repeatMode) {
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This call replaces the filter set just before it, so ALL_TRACKS is drawn in
                // primaryColor.
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF: // Fall-through.
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reads the stored modes, so the icons match the preferences even before a playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /*
	 * Preferences
	 */
    private SharedPreferences getAppPreferences() {
        // A named file, separate from the getPreferences file that holds the list position and
        // playback state.
        return getSharedPreferences("com.ixlerel.dev863890.app957254.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored
     * preference, then shows the message if one is given. commit writes to disk before it returns.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's copy, then updates the icon,
     * the preference and the optional message. Turning shuffle on reshuffles the local list. The
     * service's list is shuffled only when its order differs from the local one, or on its own
     * when there is no local playlist. Turning shuffle off only sets the mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist != null) {
                    if(!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved. getPreferences
     * uses a file private to this activity class.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playback state name and the current
     * index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is fully visible, for example with an empty list, and
            // is stored as 0.
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so the isSameAs test compares the
        // service's list with the new one; when it holds, only the playback state is copied. A
        // service list that fails isSamePlaylist with the new one leaves the service untouched.
        // Otherwise the service's index is kept if its item is still the service's current item,
        // or the item is searched in the new list by item, then by uri. Example: the service is at
        // index 2 but plays an item found at index 6 of the new list, so 6 is selected.
        if(audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.isSameAs(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int indexOfCurrent = servicePlaylist.getCurrentIndex();
                    // Index -1, or an item at that index that is not the one playing, means the
                    // service's index can't be trusted for the new list.
                    if(indexOfCurrent == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexOfCurrent), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            indexOfCurrent = newPlaylist.indexOf(audioItem);
                            if(indexOfCurrent == -1) {
                                indexOfCurrent = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            indexOfCurrent = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(indexOfCurrent)) {
                        newPlaylist.setCurrentIndex(indexOfCurrent);
                    }
                }
                // The new list takes the service's playback state only when the service already
                // had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the local one,
     * gets the stored modes, is synced to the service and is shown. A list that was not loaded
     * triggers an expansion, and an expansion error collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlaylist = true;
                // Decided against the playlist this activity held before the load. The field is
                // replaced a few lines below, so this check must come first. The hand-over happens
                // only when the service is bound and either has no playlist yet or holds one that
                // isSamePlaylist the old one.
                if(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlaylist = false;
                }
                // The modes are read before the field is replaced, so any fallback in
                // getRepeatMode and getShuffleMode still sees the old list. They are then set on
                // the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1602191220_86b3fc008b_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Only a loaded list is saved again here. The expansion was requested with
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    // updatePlaylist stays true only when audioService was non-null at the check
                    // above, so this call cannot meet a null service.
                    if(updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlayingPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list, decided against the old list before the field is
                // replaced.
                boolean updatePlaylist = true;
                if(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1602191220_86b3fc008b_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if(updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh action is collapsed even when no playlist came back.
                clearRefreshAction();
            } else if("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into a PlaylistStatus with valueOf, which throws for a
                // name outside the enum. Only ERROR_EXPANDING needs action: collapsing the refresh
                // action.
                final String stateName = intent.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS");
                if(stateName != null) {
                    final PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            clearRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!"com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Any cache status change or load redraws the whole list so rows show the new download state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Mirrors the playback service's broadcasts in the controls. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so another list's progress does not appear
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!isPlayingPlaylist()) return;
            if("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared after a stop unless it already shows the no_track
                        // text, which is kept.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped and a title other than no_track is showing.
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.ixlerel.dev863890.app957254.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Found lazily. onStop clears seekBar and trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Set when the refresh action should expand before the options menu exists. It is saved so it
     * survives recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Each tick flips the current-time text between visible and invisible. blinkVisible is toggled
     * after each change, so ticks alternate, starting with invisible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Moves the seek bar and time once per second while the service plays. It posts itself again
     * after 1000 ms only while isPlaying is true, and it stops when the service or the seek bar is
     * gone. A position of -1 means there is none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService == null) return;
            if(seekBar == null) {
                return;
            }
            final int pos = audioService.getCurrentPosition();
            if(pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }

    };
    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up every time, since onStop drops it. When the service is missing or plays
     * another playlist, everything is reset to the idle no-track state.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null) return;
        if(audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // For a track that is not prepared yet, only the progress is zeroed, and the max and times
        // keep their earlier values.
        if(audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when the view has not been looked up since
            // the last stop, or when no real title is shown yet. A title already showing, for
            // example from a NOW_PLAYING_TEXT_CHANGED broadcast, is kept.
            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int pos = audioService.getCurrentPosition();
            if(pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            final int duration = audioService.getDuration();
            if(duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the once-per-second updater after one second when playing.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only changes made by the user seek, and only when the service plays this playlist. The
        // time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if(fromUser && audioService != null) {
                    if(isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            public final void onStartTrackingTouch(final SeekBar seekBar) {

            }

            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // isPlaying picks the buttons, and updatePlayPauseButtons also requires this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * maxFileAge is in milliseconds. PlaylistManagerReceiver handles the broadcast that answers
     * the LOAD request.
     */
    private void startPlaylistLoad(final long maxFileAge) {
        final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1602191220_86b3fc008b_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602191220_86b3fc008b_playlist.json");
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1602191220_86b3fc008b_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602191220_86b3fc008b_playlist.json");
        // The list to save is set as the manager's current playlist before the SAVE intent starts
        // the service.
        Audioplayer_1602191220_86b3fc008b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // show pause while this playlist is playing, play otherwise
        boolean usePlay = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view. The options menu may not exist yet when onCreate
     * runs, so startProgressWhenReady records the request, and onCreateOptionsMenu calls this
     * again.
     */
    private void updateRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not expand the item.
     */
    private void clearRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*
	 * Options menu
	 */
    private boolean shareMenuEnabled = true;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; null means there is no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists. It decides whether the refresh menu entry is kept, and it is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Inflates the list menu. Share is forced into the toolbar with its icon. Refresh is kept only
     * for expandable lists, and it expands here if that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up shuffle mode menu check.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set up repeat mode menu check.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Entries absent from the menu are skipped by the null check below.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: // Fall-through.
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items. Share builds its text from the service when it has a prepared
     * track, otherwise from the local current item, and otherwise uses the app name. The shuffle
     * entries leave handled false, so they also reach the superclass; the repeat entries need a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if(audioService != null && audioService.isPrepared()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    // A no_track text is skipped, so the shared line does not name the placeholder
                    // as a track.
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if(nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared track, the local current item is described; a current
                    // index of -1 skips this.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String listeningTo = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before the list is rebuilt, so restoreListPosition can
            // scroll back.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Marked handled even without a bound service, when no stop is sent.
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if(handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance, and the playlist manager's broadcasts with a loaded list.
     */
    private Playlist playlist;
    int appNameRes = -1;

    /**
     * Taken from the binder in playerConnection; it is null until the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true in onServiceConnected. bindPending covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false, bindPending = false;
    private boolean cacheBound;
    private LoadTask infoLoader;
    /**
     * Cache-state reconciliation task, started by cacheConnection and cancelled in onStop.
     */
    private CacheStateTask loadTask;
    /**
     * Created on the thread that constructs the activity, so posted work runs there. Fetch
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Flags tested by buildContextMenu and onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Track to play once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * True when the list comes from the playlist manager rather than straight from the resource
     * arrays. It is saved across recreation.
     */
    private boolean playlistExpandable;

    private int lastRotation = -1;

    /**
     * Asks for the first track to auto-play; checked next to autoPlayIndex.
     */
    private boolean autoPlayFirst;

    // Whether the cached file with the given name exists on disk.
    private boolean isCachedFileAvailable(final String fileName) {
        // Null or empty names count as missing. The file is looked for in the cache service's
        // directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirPath(), fileName).exists();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services from its worker thread.
         */
        Audioplayer_1602191220_86b3fc008b activity;

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each item's cache entry. With the player bound, it also sets the current
         * item's play state; without it, only the cached flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per run, not per item.
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    final boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached flag stays only when caching is enabled and the file
                                // exists; otherwise it is cleared. An unflagged DOWNLOADED entry
                                // is flagged when its file exists and reset to NONE when it does
                                // not. Example: with caching off, a DOWNLOADED entry becomes NONE.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded now if auto-download is on and the
                                // item is cacheable and not live. A PLAYING or STREAMING entry
                                // that is not the current track of this playlist becomes STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. In any other player state it is left as it is and does
                            // not set changed.
                            if(isPlayingPlaylist && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String url = item.uri;
                            if(activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The same flag rules as above, without touching play states.
                                // Entries that need no change are skipped with continue, so they
                                // do not set changed.
                                if(cacheItem.cached) {
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to the Boolean that onPostExecute reads.
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
