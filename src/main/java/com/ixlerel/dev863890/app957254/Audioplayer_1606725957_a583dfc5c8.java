/*
 * Runs a playlist audio player screen. It builds or loads a playlist, lists it in a RecyclerView
 * and drives playback by sending action intents to a bound AudioService, while local broadcasts
 * from that service update the title, seek bar, time labels and play/pause buttons. A bound
 * AudioCacheService holds per-track download state, which a background CacheSyncTask reconciles
 * with the files on disk and the current playback once the binding arrives. Expandable playlists
 * go through the playlist manager service, whose load, expand, save and error broadcasts swap the
 * playlist in and hand it to the audio service. Bindings and receivers are set up in onStart and
 * released in onStop, and shuffle and repeat choices persist in shared preferences.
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
import android.support.annotation.NonNull;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1606725957_a583dfc5c8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A single checker shared by every instance of this activity, since the field is static;
     * isParentReachable hands it this activity and the string "material".
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the list is changed in
        // resources rather than in code.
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
    protected void onUserLeaveHint() {
        // Do nothing with this callback
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1606725957_a583dfc5c8_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 leaves swatchColor and the controls' background unchanged. The icons
     * color is passed on in every case, and applyColors treats -1 as "use the toolbar theme's text
     * colors".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarIconsColor) {
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(toolbarIconsColor);
    }

    /**
     * The platform line separator, used to stack lines in the track-info dialog text, such as the
     * title, a blank line and the current song title.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Lowercases the activity type and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * A named preferences file that holds the shuffle and repeat choices. The list scroll position
     * and the last playback state go to getPreferences instead, which is the activity's own
     * default file, so the two sets of keys live in separate stores.
     */
    private static final String SHARED_PREFERENCES = "com.ixlerel.dev863890.app957254.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The playlist shown in the list. It is null until it is built in onCreate or delivered by the
     * playlist manager. When the binding finds the same playlist in the service, the service's
     * instance replaces it.
     */
    private Playlist playlist;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences
     * in one go. Because getRepeatMode reads the preferences first, later reads see the committed
     * value, even after the playlist object is replaced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String desiredToastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast or
                // any later read on this thread.
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; button taps pass the text to show.
        if (desiredToastText != null && desiredToastText.length() > 0) {
            showToast(desiredToastText);
        }
    }

    /**
     * The shuffle counterpart of setRepeatMode. Turning shuffle on reorders the local playlist
     * and, separately, the service's playlist. Turning it off only records SEQUENTIAL and leaves
     * the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String desiredToastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports that the service's playlist already matches the
                // freshly shuffled local one, it is not shuffled again, which keeps the list on
                // screen and the playback order aligned. Otherwise the service's playlist gets its
                // own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (desiredToastText != null && desiredToastText.length() > 0) {
            showToast(desiredToastText);
        }
    }

    /**
     * Resolves the repeat mode. getSavedRepeatMode returns null only when no preferences object is
     * available; otherwise it yields the stored value or OFF. The playlist and service fallbacks
     * therefore run only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolves shuffle the same way: the stored value, else SEQUENTIAL from the preferences
     * default. The playlist and the service are consulted only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name. setRepeatMode stores repeatMode.name(), which matches.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The same contract holds for shuffle: the stored text must be a ShuffleMode constant name, as
     * written by setShuffleMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Track-info dialog state. These fields are written to the saved-instance bundle and read back
     * in onCreate, so an open dialog or a fetch in progress survives recreation. showingTrackInfo
     * is true while dialog 2 is up and is cleared by that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * The inflated content of dialog 2. onSaveInstanceState reads its scroll view's offset and
     * onPrepareDialog fills its text views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3, null when no fetch is
     * pending. Its presence in the saved bundle marks a fetch to carry over.
     */
    AudioItem pendingItem;

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate fills it once, and the
     * share texts use it as a fallback.
     */
    int appNameRes = -1;

    /**
     * The player type sent with the PLAYER_TYPE extra when binding, when playing from the play
     * button and when scheduling a cached play.
     */
    private static final int LOCAL_PLAYER = 0;

    /**
     * The running info fetch, if any. onDestroy and the progress dialog's cancel handler cancel
     * it; the fetch callbacks and onTrackInfoLoaded clear it.
     */
    LoadTask loadTask;

    /**
     * The last live-stream URL whose status lookup failed. It is volatile because the lookup
     * listener writes it from its callbacks while isNewStream reads it on the main thread. It is
     * saved and restored with the instance state.
     */
    volatile String streamWithoutStatus;

    /**
     * True when the playlist manager handles the track list (load, expand, save) rather than
     * onCreate building it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from the notification. startAutoPlay consumes
     * it to play track 0 once.
     */
    private boolean startPlayback;

    /**
     * Scrolls the list back to the saved first-visible index, or 0 when none was stored.
     * updateAdapter calls it each time the adapter is set or given a new playlist.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, falling back to 0, together with the playlist's playback
     * state and current index. Nothing is written when the layout manager is missing.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and -1 is not a usable scroll target.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * The track index requested by the launching intent's AutoPlayTrack extra, where -1 means
     * none. startAutoPlay resets it after one attempt.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1606725957_a583dfc5c8_activity_title);

        // The controls stub is inflated with the music_controls layout. With NO_ID as the inflated
        // id, the inflated view keeps whatever id its own layout gives it. If inflation yields
        // nothing, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // onCreate sees these fields as null, but updatePlayPauseButtons uses the same lazy
        // lookup, so either place may find the buttons first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide this view. The next line uses it without a null check, and
        // playTrack and the receivers also read its adapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }
        // true when the track info dialog was showing or being fetched before recreation
        boolean trackInfoRestored = false;

        boolean fromNotification = false;
        // On recreation, restores the track-info state, the last title, the refresh-spinner flags
        // and the expandable flag. A saved pending item counts as restored track info even when no
        // dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRestored = showingTrackInfo;

            streamWithoutStatus = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, so the controls do not sit empty until the
            // service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1 (no request) and fromNotification to false when the extras
        // are absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",false);
        }
        // Example: a launcher start has no saved state and no notification flag, so startPlayback
        // is true. A rotation brings a bundle, and an intent with fromNotification set also gives
        // false, so both leave the current playback alone.
        startPlayback = (savedInstanceState == null && !fromNotification);

        // Skipped when the manager is already loading or expanding, since its broadcast will
        // deliver the playlist. This avoids starting a second request on recreation.
        if (!Audioplayer_1606725957_a583dfc5c8_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1606725957_a583dfc5c8_track_types, R.array.Audioplayer_1606725957_a583dfc5c8_track_files);
            if (playlistExpandable) {
                // The refresh menu item is kept so the user can re-run the expansion.
                needRefreshAction = true;
                // 1000 x 60 x 60 x 24 = 86,400,000 ms, handed to the manager as MAX_AGE_MILLISECS.
                long maxAgeMilliSecs = 1000L * 60L * 60L * 24L; // 1 day
                // With the track-info dialog open or its fetch pending, the load is requested with
                // a max age of 0 instead.
                if (showingTrackInfo || trackInfoRestored) {
                    maxAgeMilliSecs = 0L;
                }
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                // On the non-expandable path, the playlist is built synchronously from the files,
                // titles, descriptions and types arrays, so the adapter is filled at once without
                // waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1606725957_a583dfc5c8/playlist_7";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audioplayer_1606725957_a583dfc5c8_track_files, R.array.Audioplayer_1606725957_a583dfc5c8_track_titles, R.array.Audioplayer_1606725957_a583dfc5c8_track_descriptions, R.array.Audioplayer_1606725957_a583dfc5c8_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // This path and expandPlaylist use the same folder and the class name as id.
                // Playlists built by the two paths must keep matching values.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flag, and a
            // recreation keeps the value restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1606725957_a583dfc5c8_track_types, R.array.Audioplayer_1606725957_a583dfc5c8_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running shows the refresh spinner. The EXPANDED or
            // expansion-error broadcast later stops it.
            if (Audioplayer_1606725957_a583dfc5c8_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContentLayout, AdConfig.Placement.CONTENT);

        // lastRotation keeps the display rotation seen at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady can later replace them with the
        // swatch's icon color.
        applyColors(-1);
    }

    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until the menu is created and whenever refresh is not offered.
     * showRefreshAction and stopRefreshAction act on it.
     */
    private MenuItem refreshItem;

    /**
     * Set when the refresh spinner was asked for before the menu existed. onCreateOptionsMenu then
     * starts the spinner and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item. It is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Takes the active color from the toolbar icons color, or from the toolbar theme's primary
     * text color when passed -1, and derives the inactive color from the theme's secondary text
     * color. The transport buttons, title and time labels get the active color; shuffle and repeat
     * start in the inactive color.
     */
    private void applyColors(int toolbarIconsColor) {
        // When no toolbar theme attribute resolves, activeColor keeps its previous value.
        if (toolbarIconsColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarIconsColor;
        }
        // The inactive color starts equal to the active one, so without a toolbar theme both
        // indicators match the other controls.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active for the modes that are on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist. Auto-play is attempted only when both the playlist and
     * the service are present. onServiceConnected also calls startAutoPlay, so whichever of the
     * two arrives last triggers it.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1606725957_a583dfc5c8));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist == null || audioService == null)) {
            return;
        }
        startAutoPlay();
    }

    /**
     * Runs a pending auto-play (the requested track, else track 0 on a fresh start) if the bound
     * service is idle; playlist and audioService must be set.
     */
    private void startAutoPlay() {
        boolean canAutoPlay = false;
        // Auto-play only takes over an idle service: one that is stopped, or paused on a different
        // playlist. Example: if the service is paused on this same playlist, nothing starts and
        // the user's paused position is kept.
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                canAutoPlay = true;
            }
            if (canAutoPlay) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing was played, so a later binding does not retry the request.
            autoPlayTrack = -1;
        } else if (startPlayback) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                canAutoPlay = true;
            }

            if (canAutoPlay) {
                playTrack(0);
            }
        } else {
            // There is neither a requested track nor a fresh launch, so there is nothing to do.
            return;
        }

        // Cleared after the first attempt so that the second caller, updateAdapter or the binding,
        // does not play track 0 again.
        startPlayback = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer in the list, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the tapped index, then hands the playlist to the service and
     * sends a play intent with that index. Nothing reaches the service while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The item is read through the adapter, which must already exist. A position the adapter
        // cannot resolve ends the call before any service request.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // retryCount is reset to 0 and the service's own pending auto-play is switched off, so
            // the TRACK_INDEX extra alone picks the track.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // take the service's now-playing text for the new track.
            trackTitleView = null;
            // When the binding is gone, the play intent doubles as the bind intent and the UI
            // refresh waits for onServiceConnected; otherwise the refresh happens now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Binds to both services, registers the four local receivers and refreshes the controls. Each
     * step has its own guard, so a repeated onStart without onStop does not register a receiver
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // onStart requests a binding only when neither flag is set. bindPending stays set after
        // the connection arrives; only onStop clears it, together with serviceBound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and the local player type.
            Intent intent = new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", LOCAL_PLAYER);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound turns true only in the connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Service state, now-playing text, position, track-change and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless the service is playing this screen's
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev863890.app957254.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager.
        // PlaylistManagerReceiver swaps the playlist in or stops the spinner.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current playback state with whatever service reference is held now; a new
        // binding refreshes again from onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When a managed playlist returns to the screen, an EXPANDED status re-runs the expansion
        // and a SAVED status requests a load with the one-day max age. Other statuses leave the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1606725957_a583dfc5c8_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000L * 60L * 60L * 24L; // 1 day
                requestPlaylistLoad(maxAgeMilliSecs);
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

        // The position is stored on every pause, so the list reopens where it was left.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContentLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releases what onStart set up. For a managed playlist a save is requested first, unless
        // the manager is already saving or expanding; expandPlaylist itself asks for a save after
        // expanding.
        if (playlistExpandable) {
            boolean alreadySaved = Audioplayer_1606725957_a583dfc5c8_PlaylistManager.isSavingOrExpanding(this);
            if (!alreadySaved) {
                requestPlaylistSave();
            }
        }

        // cancel(true) ends the sync loop at its next isCancelled check, and onPostExecute then
        // does not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, since bindService was already called for it.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so that the null checks in onStart register them
        // again.
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // These cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and forgets any pending request for it.
        stopRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps it from reporting into this destroyed screen through
        // onTrackInfoLoaded.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        // Cleared here rather than in onStop, so a restart keeps the previous reference until the
        // new binding replaces it.
        audioService = null;
        // A paused track leaves the time blinking; it ends with the screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info and control state that onCreate restores, under the same keys. The
        // pending item is stored only while a fetch is in progress, because onCreate reads its
        // mere presence as restored track info.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", streamWithoutStatus);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written, and onCreate falls back to 0.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then removes share or refresh when they are not offered. A
        // refresh spinner requested before the menu existed starts here, now that refreshItem is
        // set.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when refresh is offered; otherwise it is nulled so
        // showRefreshAction and stopRefreshAction skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu items that match the current shuffle and
        // repeat modes. Repeat falls back to the off item for any mode not listed.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Handles the options menu. The repeat choices need a playlist and otherwise go to the
        // superclass. The shuffle choices leave handled false, so the superclass also sees them
        // after the mode is set.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // updateAdapter can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // The share text prefers the prepared service's now-playing text plus the current
                // item's shareable uri, then the local playlist's current item, and finally a
                // "listening to" line naming the app.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as though it were a song.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // Example: a now-playing text "Song" with a shareable uri u gives the listening_to
                // text for "Song", a space, then u. With neither, the app name fills the
                // listening_to text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes to the service only when it is bound, but the item counts as handled
                // either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu. Each entry's item id is the row position and its group id
        // names the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share), which onContextItemSelected decodes. The ringtone entry also needs telephony
        // hardware.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneFeature()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches a context-menu choice by group id, with the row position carried in the item
        // id. An item id of -1 has no row and goes to the superclass, as does any group not listed
        // here.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info parks the item in pendingItem and opens dialog 3; onPrepareDialog for that
        // dialog starts the fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean refreshList = false;
        switch (groupId) {
            // Sound types 1 to 3 run only when their feature switch is on, and they need the
            // write-settings grant. Without the grant, a dialog leads to the system settings
            // screen, and onActivityResult resumes with the stored type and index.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsSound(1, itemId);
                        break;
                    }
                    showWriteSettingsDialog(1, itemId);
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemId);
                        break;
                    }
                    showWriteSettingsDialog(2, itemId);
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemId);
                        break;
                    }
                    showWriteSettingsDialog(3, itemId);
                }
                break;
            case 4:
                // Shares the chosen track's text, not the current one's. A missing playlist or
                // item shows an error toast instead.
                if (canShareTrack) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download the track and play it once cached
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only cacheable tracks that are not live streams are downloaded and then
                    // played.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep the play and load PendingIntents
                        // distinct; PendingIntents with the same request code and matching intents
                        // would be treated as one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries what the audio service needs to start this track
                        // later without the screen: the index, the player type, the playlist id,
                        // the manager's action prefix, the title and a pending load intent for the
                        // saved playlist file.
                        Intent playIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", LOCAL_PLAYER);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1606725957_a583dfc5c8_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1606725957_a583dfc5c8_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1606725957_a583dfc5c8_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the uri, the auto-play flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Downloads without playing afterwards, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it, the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (16 and 17) act only when the service is on this playlist and its
                // current index is this row, so a long-press on another row cannot pause the
                // playing track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind the track to the start
                if (audioService != null && playlist != null) {
                    // For the playing row, the service seeks to 0 and the cache's stored value for
                    // the url is reset. For any other row only the stored value is reset, which
                    // needs the bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUrl(itemId), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUrl(itemId), 0);
                        refreshList = true;
                    }
                    // Rows are redrawn only when a value was actually reset.
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev863890.app957254.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, including those whose guards
        // blocked the action.
        return true;
    }

    /**
     * The running reconciliation task, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's per-track records with the files on disk and the audio
     * service's playback, off the main thread. activity must be set before execute, which the
     * cache connection does. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audioplayer_1606725957_a583dfc5c8 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // A cancelled task, an unchanged run or a screen without a list skips the redraw.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean hasChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download preferences are read once per run, so a change
                // during the loop applies to the next run.
                boolean enableMediaCache = CachePrefs.isCacheEnabled();
                boolean downloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item; the state checks further down also test isPlayingPlaylist.
                    AudioItem trackItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked for each track, so a cancel from onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(trackItem);

                            if (activity.audioCacheService.containsItem(key)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A track marked cached loses the mark when caching is off or its
                                // file is gone. A track recorded as DOWNLOADED but not marked gets
                                // the mark if the file is there, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(enableMediaCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableMediaCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are requested again when auto-download is on. A
                                // PLAYING or STREAMING record on a track the service is not
                                // currently playing from this list is set to STOPPED.
                                if (downloadQueuedTracks && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }

                            // The service's current track on this list gets STREAMING, PLAYING or
                            // PAUSED from the live service state; a stopped service leaves its
                            // record as set above.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. continue skips tracks
                    // whose record needs no change, so hasChanged is set only for real edits.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;

                            if (activity.audioCacheService.containsItem(key)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (enableMediaCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableMediaCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False when the cache service is unbound or the path is null or empty. The stored file
        // name is looked up in the cache directory.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirPath(), path).exists();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results while the screen is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // For the load result, refreshService is worked out before the playlist field is
                // replaced. It is true when the service has no playlist or holds the same one as
                // the old local playlist.
                boolean refreshService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are captured first, so the loaded playlist takes the user's
                // shuffle and repeat instead of whatever it was saved with.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1606725957_a583dfc5c8_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    // syncServicePlaylist runs after playlist has been assigned, since it compares
                    // the service's copy with the playlist field.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back, so the saved file carries the current
                    // modes.
                    requestPlaylistSave();
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    boolean isPlaying = isPlayingPlaylist();
                    // A paused service on this playlist resumes the blinking time display after
                    // the swap.
                    if (audioService != null && isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist falls back to a full expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Performs the same swap as the load result, without the save, since the expansion
                // was started with SAVE_AFTER_EXPANDING. The spinner stops whether or not a
                // playlist came back.
                boolean refreshService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1606725957_a583dfc5c8_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws unless the STATUS extra names a PlaylistStatus constant. Only
                // expansion errors stop the spinner; save and load errors leave the screen
                // unchanged.
                String statusText = intent.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // isSameAs is checked against the playlist field, which callers set to newPlaylist
        // beforehand. To carry the current track over, the service's index is kept when it still
        // names the service's current item; otherwise that item is searched for in the new
        // playlist, first with indexOf and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service busy with some other playlist is left alone. The method returns
                    // before the hand-over and before the playbackState copy.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 3 and item 3 is what it plays, so
                    // the new playlist is also set to 3. If the index were -1 and the playing item
                    // sat at position 5 of the new playlist, 5 would be used. An index the new
                    // playlist rejects leaves its own index alone.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void expandPlaylist() {
        // Starts an expansion in the playlist manager. The manager is seeded with an empty
        // playlist that carries the same folder, id and modes as the direct build in onCreate,
        // plus the four resource arrays and the file to save into. The spinner shown at the end is
        // stopped by the EXPANDED or expansion-error broadcast.
        Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1606725957_a583dfc5c8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1606725957_a583dfc5c8/playlist_7";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1606725957_a583dfc5c8_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1606725957_a583dfc5c8_track_files);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1606725957_a583dfc5c8_track_titles);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1606725957_a583dfc5c8_track_descriptions);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1606725957_a583dfc5c8_track_types);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1606725957_a583dfc5c8_playlist.json");
        // SAVE_AFTER_EXPANDING lets onStop skip its own save while the manager is still busy.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
     * between onStop and the next connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Looked up again in updatePlaybackUi and cleared in onStop. progressUpdater and the position
     * broadcast do nothing while it is null.
     */
    private SeekBar seekBar;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is dropped while
     * the service is not playing this screen's playlist, so another screen's playback does not
     * move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) {
                return;
            }
            if ("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED".equals(action)) {

                AudioService.PlaybackState state;
                String playbackState = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.STATE");

                intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", LOCAL_PLAYER);

                // valueOf throws unless the STATE extra names a PlaybackState constant, and it
                // fails when the extra is missing.
                state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the pause button at 0:00 with the service's now-playing
                    // text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped resets the position and buttons and blanks the title, unless the
                    // title already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing runs the full refresh, which also sets the duration and starts
                    // progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time display; Preparing, Stopped and Playing each
                    // stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change, so the playing row's mark follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track placeholder. A real text is
                // blanked while the service is stopped, unless the placeholder is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev863890.app957254.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves the title as it was.
                String errorMsg = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheRequest cacheRequest;

    /**
     * Receives the audio service binding. The service is taken from the binder's serviceRef, the
     * controls are refreshed, and the screen and the service agree on one playlist before a
     * pending auto-play is tried.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            boolean isPlaying = isPlayingPlaylist();
            if (audioService != null && isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The same playlist already in the service is adopted, so the screen and the
                    // service share one object with one current index and state.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service without tracks receives this screen's playlist. A service holding
                    // a different non-empty playlist is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // As in updateAdapter, the start only takes over an idle service.
                startAutoPlay();
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding, points it at the shared cache file, passes this screen's
     * own cache file to loadMergeAndDelete, and then starts the reconciliation task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadMergeAndDelete("Audioplayer_1606725957_a583dfc5c8_cache.dat");

            // The rows' cache marks are checked against the files on disk and the service's playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1606725957_a583dfc5c8.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The sound type (context-menu group 1 to 3) and the row position waiting on a permission,
     * with -1 when nothing is pending. pendingType also serves as the permission request code, so
     * onRequestPermissionsResult maps codes 1 to 3 back to a sound type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The starting tint until applyColors runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * The last toolbar swatch color passed to onToolbarSwatchReady, 0 until one arrives.
     */
    private int swatchColor;

    /**
     * Feature switches for the context menu and the share action; only sharing is on by default.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is
     * granted. Without it, the permission is requested either directly or after a rationale
     * dialog, and the work finishes in onRequestPermissionsResult with the stored type and index.
     */
    private void setAsSound(int type, int index) {

        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, read at the moment OK
                                        // is pressed.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1606725957_a583dfc5c8.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns with the pending values kept; the permission callback uses them and then
            // clears them.
            return;
        }
        // context menu group ids map to ringtone types
        switch (type) {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after use, so a later permission result does not set the sound again.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by which. The cancel listener
     * covers dismissal by back or an outside tap.
     */
    private void showPermissionDialog(@NonNull String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code equals the sound type from setAsSound. A grant starts the matching
        // sound setting for pendingIndex, and the pending values are cleared afterwards for every
        // request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private void showWriteSettingsDialog(int type, int index) {
        // Stores the pending sound and offers to open the system write-settings screen for this
        // package. Request code 50 is matched in onActivityResult.
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev863890.app957254"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean granted = true;
        // Before API 23 (Build.VERSION_CODES.M), writing system settings is not a runtime grant,
        // so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                granted = false;
            }
        }
        return granted;
    }

    private static boolean isStorageMounted() {
        // Setting a sound requires mounted external storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The tick handler for the paused display: each tick flips the current-time label between
     * visible and invisible. With blinkVisible starting false, the first tick hides the label and
     * the second shows it. Nothing happens until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Finishes a track-info fetch and may be called from a fetch callback. The task fields are
     * cleared at once, and the dialog work is posted to handler, which belongs to the main thread
     * because it was created with the activity.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Compared by identity with ShoutcastInfo.none(), the value that failures
                    // pass in.
                    if (info != null && info != ShoutcastInfo.none()) {
                        // Example: the title "Intro" and the song title "Live set" give "Intro", a
                        // blank line, then "Live set".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. The five lines (status, current and
                        // unique listeners, peak, max, bitrate) are joined with NEW_LINE into one
                        // block.
                        String statusStr = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = statusStr + NEW_LINE
                                + currentListeners + NEW_LINE
                                + peakListeners + NEW_LINE
                                + maxListeners + NEW_LINE
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog keeps their sections
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 opens at the top, since the scroll offset was reset.
                    showDialog(2);

                    isNewStream(item.uri);
                }
            });
        }
    }

    // The steps the track-info helpers take around filling the fields: the fetch task is done, a
    // fresh dialog opens at the top, and no fetch is left to restart or save.
    void clearTrackInfoTask() {
        loadTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrack() {
        pendingItem = null;
    }

    /**
     * True for a non-null url other than the last stream whose lookup failed. Example: after a
     * failure on stream x, isNewStream(x) is false and the dialog goes straight to the no-status
     * view. A null url returns false.
     */
    private boolean isNewStream(String url) {
        return url != null && !url.equals(streamWithoutStatus);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the saved state no
                                // longer reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // progress while fetching track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Backing out of the progress dialog cancels the fetch and removes the dialog, so
                // the next showDialog(3) creates a fresh one. Without a running task, the cancel
                // does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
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

        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists. Each section (artist,
            // album, year, stream status, description) has a heading, a divider line and a text
            // view: empty text hides all three, and non-empty text shows them with the value. An
            // empty title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is restored by posting, which defers the scroll until
                        // the dialog's views have been laid out. This happens only when a
                        // description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The fetch depends on the item. Live streams query the stream's status unless that
            // url already failed; other tracks read file info from the asset or from the remote
            // uri.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.type.isLiveStream()) {
                    if (isNewStream(item.uri)) {
                        pendingItem = item;
                        // The screen's own listener stays; the lookup reports to StreamInfoListener,
                        // which keeps a stream without a status page in streamWithoutStatus so it
                        // is not asked again.
                        StreamInfoFetcher.LookupListener listener = new StreamInfoFetcher.LookupListener() {
                            @Override
                            public final void onError(String url, int code) {
                                streamWithoutStatus = url;
                                onTrackInfoLoaded(item, ShoutcastInfo.none());
                            }

                            @Override
                            public final void onResult(final ShoutcastInfo info) {
                                streamWithoutStatus = null;
                                onTrackInfoLoaded(item, info);
                            }
                        };
                        loadTask = new StreamInfoFetcher(new Audioplayer_1606725957_a583dfc5c8_StreamInfoListener(this, item));
                        // The stream's uri is the single parameter of the fetch.
                        loadTask.execute(new String[] {item.uri});
                    } else {
                        // A stream already known to lack status shows the dialog at once, without
                        // a status block.
                        onTrackInfoLoaded(item, ShoutcastInfo.none());
                    }
                } else {
                    pendingItem = item;
                    // The screen's own listener stays; the fuller TrackInfoListener shows the file's
                    // tags and the description (without tags, the title and description).
                    final InfoCallback callback = new Audioplayer_1606725957_a583dfc5c8_TrackInfoListener(this, item);
                    final StreamInfoFetcher.LookupListener listener = new StreamInfoFetcher.LookupListener() {
                        @Override
                        public final void onError(String url, int code) {
                            loadTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.getting_track_info_failed));
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onResult(ShoutcastInfo info) {
                            loadTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the playlist folder. Example: folder
                    // "Audioplayer_1606725957_a583dfc5c8/playlist_7" and uri "a.mp3" open
                    // "Audioplayer_1606725957_a583dfc5c8/playlist_7/a.mp3". An empty or missing
                    // folder uses the uri as it is.
                    if (item.isAsset()) {
                        loadTask = new AssetInfoFetcher(callback);
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + item.uri;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // then closes the progress dialog and shows the title and description.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            loadTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1606725957_a583dfc5c8_NoInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other tracks are fetched from their uri by RemoteInfoFetcher, with the
                        // same callback.
                        loadTask = new RemoteInfoFetcher(callback);
                        loadTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // When dialog 3 is shown without a pending item, FailureRunnable is posted instead
                // of starting a fetch.
                if (handler != null) {
                    handler.post(new Audioplayer_1606725957_a583dfc5c8_FailureRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. With the grant, the stored
        // sound request resumes through setAsSound, which may still ask for storage permission;
        // without it, the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneFeature() {
        // Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a
        // missing service also counts as a phone.
        boolean foundPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                foundPhone = false;
            }
        }
        return foundPhone;
    }

    private void startSetRingtone(int index, int type) {

        // Checks, in order, the storage, playlist, index, item, live stream and, for ringtones,
        // telephony, showing a toast and stopping at the first failure. SetRingtoneService then
        // receives the item, the playlist folder and the RingtoneManager type.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getSoundTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types have names, and any other type throws
        // IllegalArgumentException. The callers in this file pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds a "listening to" line for a track. Example: title "Song", artist "Band", album
        // "Live" and no year give "Song (Band, Live)", followed by a space and the uri when the
        // uri is shareable. Without a title, only the uri is used; a null item yields the
        // listening_to text with an empty name.
        String contentDescription = "";
        if (item != null) {
            contentDescription = item.title;
            if (contentDescription != null && contentDescription.length() > 0) {
                String detailOne = item.artist;
                String detailTwo = item.album;
                String detailThree = item.year;

                boolean hasDetailOne = (detailOne != null && detailOne.length() > 0);
                boolean hasDetailTwo = (detailTwo != null && detailTwo.length() > 0);
                boolean hasDetailThree = (detailThree != null && detailThree.length() > 0);

                if (hasDetailOne || hasDetailTwo || hasDetailThree) {
                    contentDescription = contentDescription + " (";
                    // Details are joined with ", " in artist, album, year order, and empty ones
                    // are skipped.
                    if (hasDetailOne) {
                        contentDescription = contentDescription + detailOne;
                        if (hasDetailTwo) {
                            contentDescription = contentDescription + ", " + detailTwo;
                        }
                        if (hasDetailThree) {
                            contentDescription = contentDescription + ", " + detailThree;
                        }
                    } else if (hasDetailTwo) {
                        contentDescription = contentDescription + detailTwo;
                        if (hasDetailThree) {
                            contentDescription = contentDescription + ", " + detailThree;
                        }
                    } else {
                        if (hasDetailThree) {
                            contentDescription = contentDescription + detailThree;
                        }
                    }
                    contentDescription = contentDescription + ")";

                }

                if (item.hasShareableUri()) {
                    if (contentDescription.length() > 0) {
                        contentDescription = contentDescription + " ";
                    }
                    contentDescription = contentDescription + item.uri;
                }
            } else {
                contentDescription = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    contentDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, contentDescription);
    }

    @Override
    public void onClick(View view) {
        // Routes the control buttons. Play hands the screen's playlist to the service and plays
        // its current index. Prev and next drive the service only when it plays this playlist;
        // otherwise they move the local selection and redraw the rows without starting playback.
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", LOCAL_PLAYER);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                boolean isPlayingPlaylist = isPlayingPlaylist();
                if (isPlayingPlaylist) {
                    // isPlayingPlaylist is true only when there is a service, so audioService is
                    // non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (view.getId() == R.id.next) {
                boolean isPlayingPlaylist = isPlayingPlaylist();
                if (isPlayingPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String desiredToastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, desiredToastText);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String desiredToastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, desiredToastText);
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String desiredToastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, desiredToastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        desiredToastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, desiredToastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        desiredToastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, desiredToastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread; the fetch callbacks post their dialog work
     * here.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private boolean blinkVisible = false;

    /**
     * Shows the refresh spinner by expanding the menu item's action view. Before the menu exists,
     * it records the request for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time label once, then re-posts itself one second later while the
     * service is playing. It stops when playback stops, when the service is gone or when onStop
     * has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Refreshes the seek bar, times, title and buttons. While the service plays this playlist, the
     * bar is enabled, sized to the duration once prepared and tracked by progressUpdater.
     * Otherwise everything resets to 0:00 with the no-track text and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean isPlayingPlaylist = false;
            if (audioService != null) {
                isPlayingPlaylist = isPlayingPlaylist();
            }
            if (audioService != null && isPlayingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title view is
                    // cached, nothing has been shown yet or the placeholder is up. Any other text
                    // already shown, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTimeTotal(TimeFormat.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. A user drag seeks the service only while
                // it plays this playlist, and the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlayingPlaylist = isPlayingPlaylist();
                            if (isPlayingPlaylist) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Views looked up lazily by the setters below. trackTitleView is also cleared in onStop and by
     * playTrack.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last title shown. It is kept even when the view is missing, and it is saved in the
     * instance state.
     */
    private String statusText;

    /**
     * Asks the playlist manager to load the saved playlist file with the given max age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1606725957_a583dfc5c8_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1606725957_a583dfc5c8_playlist.json");
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void requestPlaylistSave() {
        Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1606725957_a583dfc5c8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1606725957_a583dfc5c8_playlist.json");
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE intent starts, so the manager saves this object.
        Audioplayer_1606725957_a583dfc5c8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause only when playing is true and the service plays this playlist, and shows play
     * otherwise. Example: a service playing another screen's playlist leaves this screen's play
     * button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        boolean isPlayingPlaylist = isPlayingPlaylist();
        if (showPause && isPlayingPlaylist) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);

            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            isPlayingPlaylist = playlist.isSamePlaylist(serviceList);
        }
        return isPlayingPlaylist;
    }

    /**
     * Shuffle on keeps the current drawable and tints it active. Any other mode restores the
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat all and repeat off share the repeat icon and differ by the active or inactive tint;
     * repeat one uses its own icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTimeTotal(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    private void setTimeCurrent(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the saved state and the title checks
        // see the text even when the view is not found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // The label is made visible again, so stopping during an invisible phase does not leave
        // the time hidden. Nothing happens before the label has been looked up.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

}
