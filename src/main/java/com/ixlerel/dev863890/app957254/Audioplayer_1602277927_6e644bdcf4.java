/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives a bound playback service
 * and a bound cache service, and works with a playlist manager service that loads, expands and
 * saves the track list in the background. The list is either built at once from resource arrays or
 * requested from the manager, and the manager's reply arrives later as a local broadcast. Between
 * onStart and onStop the screen binds both services and registers four local receivers. Player
 * broadcasts drive the seek bar, the play/pause buttons, the title and the blinking time, and a
 * background task keeps each row's cache record in line with the files and with playback. Shuffle
 * and repeat modes are kept in shared preferences and pushed to both the activity's list and the
 * service's list. Long-press actions set a track as a ringtone, notification or alarm sound after
 * permission steps, share it, show its info in dialogs, or manage its cached copy.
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
 * Besides its screen base class, it answers three callbacks: clicks on the player controls, row
 * clicks from PlaylistAdapter and context-menu building for a row. That is why updateAdapter
 * passes this activity to the adapter three times.
 */
@SuppressWarnings({"InnerClassMayBeStatic", "ThisEscapedInObjectConstruction"})
public class Audioplayer_1602277927_6e644bdcf4 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// Static, so every instance of this screen shares one checker; isParentReachable asks it with
	// the fixed key "material".
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	// -1 means not resolved yet; onCreate looks the name resource up once, and both share actions
	// use it for the fallback text when no track text is available.
	int appNameRes = -1;

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1602277927_6e644bdcf4_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	// Empty and without a super call, so whatever a superclass does on this hint is skipped for
	// this screen.
	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// A swatch colour of -1 means none, and the controls bar then keeps its layout background. The
	// text colour is passed on either way, and applyColors treats -1 there as "use the toolbar
	// theme".
	@Override protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchTextColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout controlsView = this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
		applyColors(toolbarSwatchTextColor);
	}

	// Stored only when a real swatch arrives; otherwise it keeps the int default of 0.
	private int toolbarSwatchColor;
	// Last text given to setTrackTitle, kept even when no title view exists yet. It is saved with
	// the instance state and shown again in onCreate, and several handlers compare it with the "no
	// track" string to decide whether to blank the title.
	private String statusText;

	private static String getEventName() {
		// Yields "audio_event": the lowercased "Audio" followed by the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/////////////////////////////////////////////////////////////////////
	// Instance state
	/////////////////////////////////////////////////////////////////////
	private static boolean firstLaunch = true;
	
	// Set when the player service connects. onServiceDisconnected only clears the bound flag, so
	// this reference is dropped only in onDestroy; until the first connection it is null, which is
	// why most callers check it.
	private AudioService mPlayerService;
	private AudioServiceReceiver mPlayerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioCacheService mCacheService;
	private boolean mCacheBound;
	// These capability flags start at the values shown; buildContextMenu adds the matching entry
	// and onContextItemSelected acts on it only while the flag is true.
	private boolean mCanSetNotificationSound = false;
	private boolean mCanSetAlarmSound = false;
	private boolean mCanShare = true;
	private boolean mShowShareAction = true;

	// Flipped by each blink tick: the next tick shows the time when true and hides it when false.
	private boolean blinkVisible = false;
	// Created with the activity, so it posts to the thread that built the activity; track-info
	// results go through it before they touch dialogs.
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Null until onCreateOptionsMenu finds the refresh entry, and null again when that entry is
	// removed; showRefreshing and hideRefreshing test it.
	private MenuItem refreshMenuItem;	
	// Set when a spinner is requested before the menu exists; onCreateOptionsMenu then starts the
	// spinner. It is saved across recreation.
	private boolean startProgressWhenReady;
	// Whether the menu keeps its refresh entry; onCreate sets it for playlists that go through the
	// manager.
	private boolean needRefreshAction;

	// True while the track info dialog (id 2) is open; saved so the dialog's state and scroll
	// offset survive recreation.
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track whose info is being fetched. It is saved with the instance state, so after recreation
	// the progress dialog (id 3) finds it again in onPrepareDialog and restarts the fetch;
	// onCreate also treats a restored value as "showing track info".
	AudioItem pendingItem;
    // The running info fetch; cancelled from onDestroy and from the progress dialog's cancel
    // listener, and cleared by applyTrackInfo.
    LoadTask pendingTask;
	
	private int lastRotation = -1;

	// True when the track list must be loaded or expanded through the playlist manager instead of
	// being built from resources; onStop saves and onRestart reloads only in that case.
	private boolean playlistExpandable;
	// When true, track 0 plays as soon as both a list and a service exist; onCreate resets it to
	// false.
	private boolean autoPlayPending;
	private boolean retainingInstance;
	// The list shown in the rows. onServiceConnected may replace it with the service's own
	// instance, so after that a change to its current index or modes also changes the service's
	// list.
	private Playlist playlist;
	// Cancelled and dropped in onStop; a new task starts each time the cache service connects.
	private PlaylistCacheTask cacheTask;
	// Track index from the launching intent's AutoPlayTrack extra, -1 when there is none.
	// Whichever of updateAdapter and onServiceConnected first has both a list and a service
	// consumes it.
	private int autoPlayIndex = -1;

	// Looked up lazily by the setters below; seekBar is looked up again by updateSeekBar and set
	// to null in onStop.
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SetRingtoneReceiver setRingtoneReceiver;
	// The context-menu group (1–3) and row of a sound request that waits on a permission step;
	// both return to -1 once the request completes or is refused.
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
    // Connection to AudioCacheService. On connect it prepares the service's store and launches a
    // PlaylistCacheTask to reconcile every row's cache record; on disconnect it only clears the
    // bound flag and the request field.
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            cacheRequest = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheBound = true;
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.loadMergeAndDelete("Audioplayer_1602277927_6e644bdcf4_cache.dat");
            // The task reads activity fields directly, so its activity reference is set before
            // execute. It does nothing unless both the list and the cache service exist.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audioplayer_1602277927_6e644bdcf4.this;
            cacheTask.execute();
        }
    };
    private CacheRequest cacheRequest;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Picks the control colours and tints the player controls. With -1 the primary colour comes
    // from the toolbar theme's primary text colour, or stays as it was when no toolbar theme
    // attribute resolves; any other value is used as given. The secondary colour starts equal to
    // the primary one and is replaced by the theme's secondary text colour when a theme exists.
    // Buttons and time/title text get the primary colour, the shuffle and repeat indicators the
    // secondary one.
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }
        final ImageView ibPlay = findViewById(R.id.play);
        if (ibPlay != null) {
            ibPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView ibPause = findViewById(R.id.pause);
        if (ibPause != null) {
            ibPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        final ImageView prevTrack = findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextTrack = findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to the primary colour.
        final ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    // Starting values until applyColors runs. The indicator updaters read these fields, so the
    // colours resolved in onCreate are the ones later indicator updates use.
    private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	// Bound turns true on connection; binding turns true when bindService is called and is cleared
	// only in onStop. onStop unbinds when either is set, so a bind request that has not connected
	// yet is still released.
	private boolean mPlayerServiceBound = false;
	private boolean mPlayerServiceBinding = false;
	private boolean mCanSetRingtone = false;
	private Toast toast = null;
	// Preferences file holding REPEAT_MODE and PLAYLIST_MODE; getPlayerPreferences opens it for
	// both reading and writing.
	private static final String SHARED_PREFERENCES = "com.ixlerel.dev863890.app957254.AudioActivity";

    // Background pass that brings each row's cache record in line with the files on disk and with
    // what the player is doing. It returns true when it changed any record, and onPostExecute then
    // redraws the rows. With a player service it also queues downloads and marks the playing
    // track; without one it only pins and unpins.
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1602277927_6e644bdcf4 activity;

        @Override protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            boolean cacheEnabled;
            boolean downloadFiles;
            if (activity.playlist != null && activity.mCacheService != null) {
                // Both preferences are read once per run, so a change during the pass takes effect
                // on the next run.
                cacheEnabled = CachePrefs.isCacheEnabled();
                downloadFiles = CachePrefs.isAutoDownloadEnabled();
                if (activity.mPlayerService != null) {
                    // When the service plays another list, the current track is AudioItem.empty(),
                    // so no row counts as current and every PLAYING or STREAMING record below
                    // becomes STOPPED.
                    final boolean playlistAssigned = activity.playlist.isSamePlaylist(activity.mPlayerService.getPlaylist());
                    AudioItem currentTrack = playlistAssigned ? activity.mPlayerService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // Checking isCancelled on each step lets the cancel from onStop end the loop
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameTrack(currentTrack);
                        if (activity.mCacheService.containsItem(uri)) {
                            final CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                            // A pinned record stays pinned only while caching is enabled and its
                            // file still exists in the cache directory.
                            if (cacheItem.cached) {
                                // Unpin
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.mCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin/Unpin
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // A downloaded but unpinned record is pinned when its file is
                                    // present and reset to NONE when it is not; either way the
                                    // rows need redrawing.
                                    activity.mCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            final CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued tracks go to the download queue only when auto-download is on
                            // and the track is cacheable and not a live stream. In every other
                            // case the else branch below runs instead.
                            if (downloadFiles && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.mCacheService.requestDownload(item.uri);
                                    }
                                }
                            } else {
                                if (cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not currently playing becomes STOPPED.
                                    if (!playlistAssigned || !isCurrentTrack) {
                                        activity.mCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        // Mark the current track
                        if (playlistAssigned && isCurrentTrack) {
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped current track keeps
                            // whatever the checks above left.
                            if (activity.mPlayerService.isPlaying()) {
                                if (activity.mPlayerService.isStreaming()) {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.mPlayerService.isPaused()) {
                                activity.mCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin/unpin rules run: no downloads are
                    // queued and no playback state is touched.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.mCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Unpin
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.mCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin/Unpin
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.mCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override protected void onPostExecute(Boolean updates) {
            // A cancelled task does not redraw. This runs on the main thread, where the adapter
            // may be touched.
            if (!isCancelled()) {
                if (updates && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected void onCancelled() {
        }
    }
	// Connection to the player service. On connect it refreshes the seek bar, resumes the blinking
	// time if this list is paused, then reconciles lists. A non-empty service list that
	// isSamePlaylist with the activity's replaces the activity's, so both share one object, while
	// an absent or empty service list is given the activity's. A service playing some other list
	// is left alone. Any pending auto-play runs last.
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mPlayerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mPlayerServiceBound = true;
            // Runs before the list reconciliation, so while the activity has no list yet the seek
            // bar shows the no-track state until a later update.
            updateSeekBar();
			if (mPlayerService != null) {
				if (isPlayingThisPlaylist()) {
					if (mPlayerService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			if (playlist != null) {
				if (mPlayerService != null) {
					Playlist servicePlaylist = mPlayerService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Adopting the service's instance keeps its current index and playback
							// state, and the adapter is switched to the same object.
							playlist = servicePlaylist;
							// The retry counter and auto-play are reset whenever this screen
							// adopts the service's list or hands it one.
							mPlayerService.retryCount = 0;
							mPlayerService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						mPlayerService.setPlaylist(playlist);
						mPlayerService.retryCount = 0;
						mPlayerService.setAutoPlay(false);
					}
					// An index from the launching intent wins over the generic pending auto-play;
					// both are consumed here so updateAdapter does not start the track a second
					// time.
					if (autoPlayIndex >= 0) {
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Done last because getPlaylistMode and getRepeatMode may consult the service, which
			// is only now available.
			updateIndicators();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mPlayerService keeps its reference until onDestroy.
			mPlayerServiceBound = false;
		}
	};

	// Drives the blinking time while paused: each tick flips currentTimeView's visibility, and
	// stopBlinking ends it with the time visible.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seek bar and the time once a second while the service plays. It reschedules
	// itself only while playing and only while seekBar is set, so the null set in onStop ends the
	// chain.
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (mPlayerService == null) return;
            if (seekBar != null) {
                final int position = mPlayerService.getCurrentPosition();
                // Playing?
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Still playing?
                if (mPlayerService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
		}
	};

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Used to register the local receivers in onStart and unregister them in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1602277927_6e644bdcf4_activity_title);

		// The controls bar is a ViewStub replaced by the music_controls layout; NO_ID keeps the id
		// declared by that layout's root instead of overriding it. If inflating yields nothing,
		// the stub is hidden.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayButtonsVisible toggles them often; the
		// other control buttons only need a listener.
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
		final ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		// There is no null check here, so the layout must contain the recycler view; its own size
		// does not depend on its content, so adapter changes do not resize it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

		boolean showTrackInfoOnStart = false;
		// A restored pendingItem means a track-info fetch was under way, which counts as showing
		// track info, so the playlist load below then uses age 0.
		if (savedInstanceState != null) {
			showTrackInfoOnStart = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoOnStart;
			streamWithoutStatus = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
			    showTrackInfoOnStart = true;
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
				// The restored title is shown at once, before any service connects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation after a rotation does not
		// replay the auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// A loading or expanding manager owns the loading. The activity then only restores flags and
		// shows the spinner, and waits for the manager's broadcast to deliver the list.
		if (!Audioplayer_1602277927_6e644bdcf4_PlaylistManager.isLoadingOrExpanding(this)) {
		    // Lists that go through the manager are requested with a one-day age limit (86400000
		    // ms), or 0 when track info is showing or being fetched. The list arrives later
		    // through PlaylistManagerReceiver.
		    playlistExpandable = Playlist.isExpandable(this,
							   R.array.Audioplayer_1602277927_6e644bdcf4_track_types,
							   R.array.Audioplayer_1602277927_6e644bdcf4_track_files);
			if (playlistExpandable) {
			    needRefreshAction = true;
			    long maxAge = 86400000L;
			    if (showingTrackInfo || showTrackInfoOnStart) {
			        maxAge = 0L;
                }
			    loadPlaylist(maxAge);
			} else {
				// Other lists are built at once from the resource arrays, with the saved shuffle
				// and repeat modes and the class name as id, the same id that expandPlaylist gives
				// its shell.
				final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same folder name.
				pb.folder = "Audioplayer_1602277927_6e644bdcf4/playlist_6";
				final Playlist.PlaylistBuilder loaded = pb.addTracks(this,
						R.array.Audioplayer_1602277927_6e644bdcf4_track_files,
						R.array.Audioplayer_1602277927_6e644bdcf4_track_titles,
						R.array.Audioplayer_1602277927_6e644bdcf4_track_descriptions,
						R.array.Audioplayer_1602277927_6e644bdcf4_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is worked out again only on a fresh
			// start, since after recreation it came from the saved state. Only an expansion shows
			// the spinner.
			if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this,
							   R.array.Audioplayer_1602277927_6e644bdcf4_track_types,
							   R.array.Audioplayer_1602277927_6e644bdcf4_track_files);
			    needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1602277927_6e644bdcf4_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyColors use the toolbar theme; onToolbarSwatchReady may recolour later.
		applyColors(-1);
	}

	// Reads the player type, binds the player and cache services when not already bound, registers
	// the four local receivers and shows the seek bar state. Each receiver is created only when
	// its field is null, and onStop unregisters and clears all of them, so each start/stop pair
	// registers each receiver once.
	@Override public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!mPlayerServiceBound && !mPlayerServiceBinding) {
			mPlayerServiceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running, and the connection arrives later in
			// playerConnection.
			final Intent bindIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start listening for AudioService broadcasts
		if (mPlayerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev863890.app957254.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlayerReceiver = new AudioServiceReceiver();
			if (mPlayerReceiver != null) {
				localBroadcastManager.registerReceiver(mPlayerReceiver, filter);
			}
		}
		
		if (cacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Start listening for SetRingtoneService broadcasts
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Start listening for PlaylistManager broadcasts
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // The player service may not have connected yet, and then this shows the no-track state;
        // playerConnection calls updateSeekBar again on connect.
        updateSeekBar();

	}

	// Runs only when coming back from a stop. For manager lists, an EXPANDED status starts a fresh
	// expansion and SAVED a reload with a one-day age; other statuses leave the list as it is.
	@Override protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			switch (Audioplayer_1602277927_6e644bdcf4_PlaylistManager.getStatus(this)) {
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					final long maxAgeMs = 86400000L;
                    loadPlaylist(maxAgeMs);
					break;
			}
		}
		
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onPause() {
		super.onPause();

		// Saves the scroll position and playback info to the activity's private preferences on
		// every pause, where restoreListScroll finds them when the rows are rebuilt.
		saveListState();
		retainingInstance = false;

	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override public void onStop() {
		super.onStop();
		
		// Manager lists are saved on stop, except when the manager is already saving or expanding;
		// no second save is started on top of those.
		if (playlistExpandable) {
			if (!Audioplayer_1602277927_6e644bdcf4_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache task reads mCacheService and the list, so it is cancelled before the services
		// are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (mPlayerServiceBound || mPlayerServiceBinding) {
			unbindService(playerConnection);
			mPlayerServiceBound = false;
			mPlayerServiceBinding = false;
		}
		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}

		if (mPlayerReceiver != null) {
			localBroadcastManager.unregisterReceiver(mPlayerReceiver);
			mPlayerReceiver = null;
		}
		
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Dropping these views makes setTrackTitle and updateSeekBar look them up again after a
        // restart, and it stops progressRunnable from rescheduling itself.
        titleView = null;
        seekBar = null;

		// Collapses the spinner and drops any deferred start request.
		hideRefreshing();
		
	}

	@Override public void onDestroy() {
        // Cancels an unfinished track-info fetch and drops the pending item and the service
        // reference before the framework tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        mPlayerService = null;
        // A paused track leaves the time blinking; it ends with the screen.
        blinkTask.stop();
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saves the track-info state, refresh flags and title text that onCreate reads back. The
	// dialog's scroll offset is measured only while the info dialog is open; otherwise it is not
	// written and restores as 0.
	@Override public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", streamWithoutStatus);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Asks the playlist manager service to rebuild the list from the resource arrays. A playlist
	// carrying the folder, the current modes and the id is placed in the manager's static
	// current-playlist slot before the service starts, and the resource ids and file name go as
	// extras. The manager is asked to save after expanding, and its PLAYLIST_EXPANDED or ERROR
	// broadcast is handled by PlaylistManagerReceiver. The spinner shows until then.
	private void expandPlaylist() {
		final Intent intent = new Intent("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1602277927_6e644bdcf4_PlaylistManager.class);
		final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		// Same folder name as in onCreate. The built list is only a shell that the manager fills
		// from the resource ids below.
		pb.folder = "Audioplayer_1602277927_6e644bdcf4/playlist_6"; 
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = getRepeatMode();
		pb.id = getClass().getName();
		Audioplayer_1602277927_6e644bdcf4_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602277927_6e644bdcf4_track_files);
		intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602277927_6e644bdcf4_track_titles);
		intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602277927_6e644bdcf4_track_descriptions);
		intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602277927_6e644bdcf4_track_types);
		intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602277927_6e644bdcf4_playlist.json");
		intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	// Creates the adapter the first time and otherwise swaps in the current list, then restores
	// the saved scroll position. It also runs a pending auto-play once both the list and the
	// service exist.
	private void updateAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1602277927_6e644bdcf4));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// With no service yet, auto-play waits for playerConnection.
		if (playlist != null && mPlayerService != null) {
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(mPlayerService.getPlaylist());
				// && binds tighter than ||: the track starts when the service is stopped, or when
				// it is paused on a different list. Playing anything, or paused on this same list,
				// leaves playback alone, yet the index is still consumed.
				if (mPlayerService.isStopped() || mPlayerService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without a pending auto-play this returns before autoPlayPending is touched.
				if (!autoPlayPending) return;
				boolean isSamePlaylist = playlist.isSamePlaylist(mPlayerService.getPlaylist());
				if (mPlayerService.isStopped() || mPlayerService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Moves the activity's list to the track, then asks the service to play it. The item comes
	// from the adapter, so nothing is sent when the adapter is missing or has no item at that
	// index, or when there is no service, though the list's current index has moved already. The
	// play request goes through startService, so playback outlives the binding, and the title view
	// is dropped so the next title update looks it up again. When not bound, the same intent is
	// used to bind.
	private void playTrack(int idx) {
		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem playedItem = adapter != null ? adapter.getItem(idx) : null;
        if (playedItem != null) {
            if (mPlayerService != null) {
                mPlayerService.setPlaylist(playlist);
                mPlayerService.retryCount = 0;
                mPlayerService.setAutoPlay(false);
                final Intent intent = new Intent(mPlayerService.getPlayAction(), null, this, mPlayerService.getClass());
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", idx);
                startService(intent);
                titleView = null;
                if (!mPlayerServiceBound) {
                    mPlayerServiceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
	}

	// Shared mode preferences, separate from the activity's own getPreferences file that holds the
	// scroll position.
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	// Applies a repeat mode everywhere it lives: the service, the activity's list, the indicator
	// and the REPEAT_MODE preference. commit writes synchronously, so getRepeatMode sees the new
	// value at once. A null or empty message skips the toast.
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (mPlayerService != null) {
			mPlayerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Applies a shuffle mode to both lists and stores it. The activity's list is reshuffled on
	// SHUFFLE, and the service's list only when its order differs from the activity's. When both
	// fields hold the same object, as after onServiceConnected adopts the service list,
	// hasSameOrder is true and the list is shuffled once, not twice.
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = mPlayerService != null ? mPlayerService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// The stored preference wins. loadRepeatMode returns OFF when nothing is stored and null only
	// when no preferences object exists, so the list, service and OFF fallbacks are reached only
	// then. A stored name that is not a RepeatMode constant makes valueOf throw.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (mPlayerService != null) {
				mode = mPlayerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	// Same order as getRepeatMode: stored preference, then the list, then the service, then
	// SEQUENTIAL.
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = loadPlaylistMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (mPlayerService != null) {
				mode = mPlayerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPlayerPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
		final SharedPreferences prefs = getPlayerPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	// Scrolls to the row index saved by saveListState, or to the top when nothing was saved.
	private void restoreListScroll() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
	}
	
	// Stores the first fully visible row, the list's playback state name and its current index.
	// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
	// stored as 0 so restoreListScroll scrolls to the top.
	private void saveListState() {
		if (layoutManager != null) {
			final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Save list scroll position
			final int adjustedIndex = listIndex == -1 ? 0 : listIndex;
			// getPreferences is the activity's own private file, separate from the shared mode
			// prefs in getPlayerPreferences.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); 
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", adjustedIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////
	// Menu
	/////////////////////////////////////////////////////////////////////
    @Override public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is put on the toolbar with its icon when the share action is shown.
		// Refresh is kept only when needRefreshAction is set; keeping it also captures the item
		// for the spinner, and a spinner requested before the menu existed starts now.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShowShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
		} else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes; any shuffle mode other than
		// SEQUENTIAL checks the "on" entry, and an unlisted repeat mode checks "off".
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode mode = getPlaylistMode();
				final MenuItem menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				final MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false fall through to the superclass; the two shuffle entries
		// change the mode and still fall through.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first because the expanded list replaces the rows
				// and updateAdapter restores the saved index.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
					// This entry always answers with the "no current track" toast.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				break;
			case R.id.share:
				// Share text, in order of preference: the service's now-playing text (unless it is
				// the "no track" string) followed by the track uri when that is shareable; else
				// the activity list's current track through getNowPlayingText; else a line naming
				// the app. Example: now-playing "Song" with a shareable uri u gives the
				// listening_to text for "Song", a space, then u.
				String nowPlaying = "";
				if (mPlayerService != null && mPlayerService.isPrepared()) {
					final String title = mPlayerService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = mPlayerService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					final int index = playlist.getCurrentIndex();
					if (index != -1) {
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(
							R.string.listening_to,
							AppUtils.getAppName(this, appNameRes)
					);
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (mPlayerService != null) {
					startService(new Intent(mPlayerService.getStopAction(), null, this, mPlayerService.getClass()));
				}
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private boolean isPlayingThisPlaylist() {
		return mPlayerService != null
				&& playlist != null
				&& playlist.isSamePlaylist(mPlayerService.getPlaylist());
	}

	// Builds the long-press menu for one row. Each entry's item id is the row position and its
	// group id names the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
	// share), which onContextItemSelected decodes. An out-of-range position or a missing list
	// gives an empty menu; a null item still gets the header and the capability entries but no
	// track-info entry.
	@Override public final void buildContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mCanSetRingtone) {
                // The ringtone entry also needs a phone service.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
			if (mCanSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mCanSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mCanShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
    // Reads the row from the item id and the action from the group id. Groups 1–3 pass through up
    // to two permission steps before setAsSound, 4 shares one track, 11–19 handle download,
    // playback, reset and delete requests, and 6 opens the track-info progress dialog. Every
    // handled group returns true even when a guard inside skipped the action; unknown groups and
    // id -1 go to the superclass.
    @Override public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent;
				switch(groupId) {
					case 1:
						if (mCanSetRingtone) {
							// Write access to system settings is checked first: with it, the
							// storage-permission step follows directly; without it, the settings
							// screen opens and onActivityResult resumes the chain.
							if (canWriteSettings()) {
								requestStoragePermission(1, itemId);
							} else {
								requestWriteSettings(1, itemId);
							}
						}
						break;
					case 2:
						if (mCanSetNotificationSound) {
							if (canWriteSettings()) {
								requestStoragePermission(2, itemId);
							} else {
								requestWriteSettings(2, itemId);
							}
						}
						break;
					case 3:
						if (mCanSetAlarmSound) {
							if (canWriteSettings()) {
								requestStoragePermission(3, itemId);
							} else {
								requestWriteSettings(3, itemId);
							}
						}
						break;
					case 4:
						if (mCanShare) {
							// Builds the share text for the chosen row only; a row with no text
							// falls back to the app-name line, as the toolbar share does.
							intent = null;
							if (playlist != null) {
								final AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									String nowPlaying = getNowPlayingText(audioItem);
									if (nowPlaying.length() == 0) {
										nowPlaying = getString(
											R.string.listening_to,
											AppUtils.getAppName(this, appNameRes)
										);
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					// Download, then play when finished. A play request for AudioService is
					// wrapped in a PendingIntent and handed to the cache service, directly when
					// bound or through a DOWNLOAD intent otherwise. It carries the track index,
					// player type 0, the list id, the manager's action prefix, the title when
					// there is one, and a PendingIntent that reloads the playlist file. Live
					// streams and non-cacheable items are skipped.
					case 11: {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											// Every PendingIntent here gets a fresh request code.
											// With flags 0, an intent that matches an existing
											// PendingIntent under the same code returns that
											// existing one with its old extras, so unique codes
											// keep each request's own extras.
											final int requestCode = IdGenerator.next();
                                            final Playlist currentPlaylist = playlist;
											final String trackTitle = audioItem.title;
											final Intent playIntent = new Intent("com.ixlerel.dev863890.app957254.audio.action.PLAY",
												null,
												this,
												AudioService.class
											);
											playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", itemId);
											playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_ID", currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audioplayer_1602277927_6e644bdcf4_PlaylistManager.getActionPrefix());
                                            if (trackTitle != null && !trackTitle.isEmpty()) {
												playIntent.putExtra("com.ixlerel.dev863890.app957254.extra.TITLE", trackTitle);
											}
                                            Intent loadIntent = Audioplayer_1602277927_6e644bdcf4_PlaylistManager.createLoadIntent(
                                                    this,
                                                    "Audioplayer_1602277927_6e644bdcf4_playlist.json");
                                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                                    this,
                                                    IdGenerator.next(),
                                                    loadIntent,
                                                    0
                                            );
                                            playIntent.putExtra(
                                                    "com.ixlerel.dev863890.app957254.extra.PLAYLIST_LOAD_INTENT",
                                                    loadPendingIntent
                                            );
											final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
											if (playPendingIntent != null) {
                                                if (mCacheService != null) {
                                                    mCacheService.download(
                                                            audioItem.uri,
                                                            false,
                                                            true,
                                                            playPendingIntent
                                                    );
                                                } else {
                                                    Intent downloadIntent = new Intent(
                                                            "com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class
                                                    );
                                                    downloadIntent.putExtra(
                                                            "com.ixlerel.dev863890.app957254.extra.FROM_URI",
                                                            audioItem.uri
                                                    );
                                                    downloadIntent.putExtra(
                                                            "com.ixlerel.dev863890.app957254.extra.AUTOPLAY",
                                                            true
                                                    );
                                                    downloadIntent.putExtra(
                                                            "com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT",
                                                            playPendingIntent
                                                    );
                                                    startService(downloadIntent);
                                                }
                                                getEventName();
                                                getActivityTitleForAnalytics();
											} else {
												Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
						break;
					// Download only: the same guards as group 11, and the fallback intent sets
					// AUTOPLAY to false.
					case 12: {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
                                            if (mCacheService != null) {
                                                mCacheService.requestDownload(audioItem.uri);
                                            } else {
                                                Intent downloadIntent = new Intent(
                                                        "com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class
                                                );
                                                downloadIntent.putExtra(
                                                        "com.ixlerel.dev863890.app957254.extra.FROM_URI",
                                                        audioItem.uri
                                                );
                                                downloadIntent.putExtra(
                                                        "com.ixlerel.dev863890.app957254.extra.AUTOPLAY",
                                                        false
                                                );
                                                startService(downloadIntent);
                                            }
										}
									}
								}
							}
						}
						break;
					// Cancelling needs the bound cache service; there is no intent fallback.
					case 13: {
							// Cancel a download
							if (playlist != null) {
								if (mCacheService != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
                                        mCacheService.cancelDownload(audioItem.uri);
									}
								}
							}
						}
						break;
					// Groups 14 and 15 both just play the row.
					case 14:
						playTrack(itemId);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 15:
						playTrack(itemId);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop act only when the row is the current track of the list the
					// service is playing; otherwise nothing happens.
					case 16: {
							if (mPlayerService != null && playlist != null && playlist.isSamePlaylist(mPlayerService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    mPlayerService.retryCount = 0;
                                    mPlayerService.setAutoPlay(false);
                                    startService(new Intent(mPlayerService.getPauseAction(), null, this, mPlayerService.getClass()));
                                }
							}
						}
						break;
					case 17: {
							if (mPlayerService != null && playlist != null && playlist.isSamePlaylist(mPlayerService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    mPlayerService.retryCount = 0;
                                    mPlayerService.setAutoPlay(false);
                                    startService(new Intent(mPlayerService.getStopAction(), null, this, mPlayerService.getClass()));
                                }
							}
						}
						break;
					// Reset: for the service's current track it seeks to 0 and also zeroes the
					// cache value stored for the track's url; for any other track only that value
					// is zeroed, which needs the cache service. The rows redraw after either.
					case 18: {
							if (mPlayerService != null && playlist != null) {
                                boolean updated = false;
                                if (playlist.isSamePlaylist(mPlayerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    mPlayerService.retryCount = 0;
                                    mPlayerService.setAutoPlay(false);
                                    mPlayerService.seekTo(0);
                                    if (mCacheService != null) {
                                        mCacheService.setItemValue(playlist.getUrl(itemId), 0);
                                    }
                                    updated = true;
                                } else if (mCacheService != null) {
                                    mCacheService.setItemValue(playlist.getUrl(itemId), 0);
                                    updated = true;
                                }
                                if (updated) {
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
							}
						}
						break;
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent when the service is not bound.
					case 19: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (mCacheService != null) {
                                        mCacheService.deleteCached(audioItem.uri);
                                    } else {
                                        Intent deleteIntent = new Intent(
                                                "com.ixlerel.dev863890.app957254.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        deleteIntent.putExtra(
                                                "com.ixlerel.dev863890.app957254.extra.FROM_URI",
                                                audioItem.uri
                                        );
                                        startService(deleteIntent);
                                    }
                                }
                            }
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else {
				// Track info: the chosen item becomes pendingItem and progress dialog 3 opens; its
				// onPrepareDialog starts the fetch.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Last permission step before setAsSound. The group and row are stored first because the
	// rationale dialog and onRequestPermissionsResult act on them later. If storage write is
	// already granted the sound is set at once and the pair cleared; otherwise a rationale dialog
	// or a direct request follows, with the group (1–3) as request code.
	private void requestStoragePermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audioplayer_1602277927_6e644bdcf4.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// One listener serves both buttons, so the negative button
									// lands here and drops the pending request.
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					// The request code here is the context menu group (1–3), but setAsSound takes
					// a sound type: RingtoneManager's ringtone, notification and alarm constants,
					// which getSoundTypeName switches on. Any other type makes it throw.
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Alarm is group 3 but sound type TYPE_ALARM (4).
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	// OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	// with Back or an outside tap calls the cancel listener instead.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface
			.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Maps request codes 1–3 to the three sound types and acts only when the first grant result is
	// GRANTED. The pending pair is cleared after every result, including codes passed to the
	// superclass.
	@Override public void onRequestPermissionsResult(int requestCode,
									 String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Group 3 maps to TYPE_ALARM (4), matching the mapping in
					// requestStoragePermission.
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

    // volatile, so a value written on one thread is seen by the others. isNewStream compares
    // live-stream uris with it, and it is saved and restored with the instance state.
    volatile String streamWithoutStatus;

    // Opens the system screen where the user lets this package change system settings; the return
    // comes to onActivityResult under request code 50, which then goes on to the storage step. The
    // pending pair is stored first and cleared if the dialog is refused.
    private void requestWriteSettings(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev863890.app957254"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before Build.VERSION_CODES.M there is no separate grant, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    // Delivers fetched info for an item. The pending fields are cleared at once on the caller's
    // thread; the dialog work is posted to the handler, where progress dialog 3 is removed, the
    // info fields are filled, the scroll offset is reset and info dialog 2 opens.
    void applyTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStream(item.uri);
                }
            });
        }
    }

    // Fills the info fields from the item and optional stream info. With info, a non-empty song
    // title is put after a blank line: item title "Radio" and song "Tune" give "Radio", an empty
    // line, then "Tune". Without info, only the item title shows and the stream section is empty.
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // none() is compared by reference, so only that exact object counts as "no info".
        if (info != null && info != ShoutcastInfo.none()) {
            final String crlf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf
                        + crlf
                        + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream section has five lines: online or offline (a non-zero status means
            // online), current and unique listeners, peak, maximum and bitrate, joined with the
            // platform line separator.
            trackInfoShoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + crlf
                    + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)
                    + crlf
                    + getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + crlf
                    + getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners)
                    + crlf
                    + getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewStream(final String url) {
        // True for any non-null uri that differs from streamWithoutStatus; a null
        // streamWithoutStatus makes every non-null uri new.
        return url != null
                && !url.equals(streamWithoutStatus);
    }

	// Managed dialogs: 2 is the track-info dialog and 3 the "getting track info" progress dialog.
	// The inflated info view is kept in trackInfoView so onPrepareDialog can fill it and
	// onSaveInstanceState can read its scroll offset. Closing the info dialog either way clears
	// showingTrackInfo.
	@Override protected Dialog onCreateDialog(final int id) {
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
						.create();
			case 3:
				// Cancelling the progress dialog also cancels the fetch and removes the dialog, so
				// a later showDialog(3) creates and prepares it afresh.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	// Runs before every showing of a managed dialog. For dialog 2 each section shows only when its
	// text is non-empty and is hidden with its heading and divider otherwise, and a blank title
	// shows a placeholder. For dialog 3 it starts the fetch for pendingItem.
	@Override protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the new text has been laid out, restoring
							// the saved scroll offset.
							scrollView.post(new Runnable() { @Override public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							} });
						}
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A fetch starts only for a uri other than streamWithoutStatus; otherwise the
					// dialog opens at once with empty stream info.
					if (isNewStream(audioItem.uri)) {
						pendingItem = audioItem;
						final TrackLookupListener listener = new TrackLookupListener(this, audioItem);
                        final StreamInfoFetcher task = new StreamInfoFetcher(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
					} else {
						applyTrackInfo(audioItem, ShoutcastInfo.none());
					}
				} else {
					pendingItem = audioItem;
					final TrackInfoCallback listener = new TrackInfoCallback(this, audioItem);
                    // Assets are opened by path inside the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3", and a null or empty folder uses the uri alone.
                    // When opening fails, the pending fields are cleared and a TrackInfoRunnable
                    // is posted.
                    if (audioItem.isAsset()) {
                        final AssetInfoFetcher task = new AssetInfoFetcher(listener);
                        pendingTask = task;
                        try {
                            String assetFileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any other track is fetched by its uri.
                        final RemoteInfoFetcher task = new RemoteInfoFetcher(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
				}
			} else {
				// Nothing to fetch: the progress dialog is removed on the next handler pass, with a
				// failure toast.
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	// Code 50 is the return from the write-settings screen. If writing is now allowed and a
	// request is still pending, the chain continues to the storage step; otherwise the pending
	// pair is cleared. Every code is also passed to the superclass.
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						requestStoragePermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// A null TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules one out.
	private boolean hasPhoneService() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// Checks in order: external storage mounted, a list exists, the index is valid, the track is
	// not a live stream, and a phone exists when the type is ringtone. Each failed check shows its
	// own toast. On success SetRingtoneService gets the item, the list's folder and the sound
	// type, and its outcome comes back as a local broadcast.
	private void setAsSound(final int track, final int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Only the ringtone needs a phone; notification and alarm sounds are
						// allowed on devices without one.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	// Only the three RingtoneManager types are accepted; any other value throws, including when
	// setAsSound builds its error toasts.
	private String getSoundTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Builds "title (album, artist, year)" with missing parts left out, then adds the uri when it
	// is shareable, and wraps the result in the listening_to string. Example: title "Song", artist
	// "Band", year "1999" and no album give "Song (Band, 1999)"; with no extra fields the brackets
	// are left out.
	private String getNowPlayingText(final AudioItem track) {
		String title = "";
		if (track != null) {
			title = track.title;
			if (title != null && title.length() > 0) {
				final String album = track.album;
				final String artist = track.artist;
				final String year = track.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (track.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
			} else {
				// Without a title the uri stands in, or an empty string when there is none.
				final String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					title = track.uri;
				} else {
					title = "";
				}
			}
		}
		// The result is always wrapped in the listening_to string, even for a null track.
		return getString(R.string.listening_to, title);
	}

	// Handles the control buttons. Play, stop and pause go to the service; previous and next go to
	// the service only while it plays this list; shuffle toggles and repeat cycles through its
	// three modes.
	@Override public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play hands the activity's list to the service and asks for its current index, or
				// 0 when there is no list.
				if (mPlayerService != null) {
					mPlayerService.setPlaylist(playlist);
					mPlayerService.retryCount = 0;
					final Intent intent = new Intent(mPlayerService.getPlayAction(), null, this, mPlayerService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.stop) {
				if (mPlayerService != null) {
					startService(new Intent(mPlayerService.getStopAction(), null, this, mPlayerService.getClass()));
				}
			} else if (viewId == R.id.pause) {
				if (mPlayerService != null) {
					startService(new Intent(mPlayerService.getPauseAction(), null, this, mPlayerService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, the service moves to the previous track;
				// otherwise only the activity list's current index moves and the rows redraw, with
				// no playback started. Next works the same way.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(mPlayerService.getPreviousAction(), null, this, mPlayerService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(mPlayerService.getNextAction(), null, this, mPlayerService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlerel.dev863890.app957254.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev863890.app957254.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// With a refresh item present the spinner starts now; otherwise the request is kept in
	// startProgressWhenReady until onCreateOptionsMenu finds the item.
	private void showRefreshing() {
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
        }
    }

	// Stops the spinner and drops any deferred start.
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }

	// Looks the seek bar up again each time, since onStop clears it. When the service plays this
	// list, it enables the bar, shows the title, position and duration, starts the progress ticks
	// while playing and attaches the seek listener. Otherwise it resets the bar, times and buttons
	// to the no-track state, stops the blink and redraws the rows.
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null) {
			if (mPlayerService != null) {
				if (isPlayingThisPlaylist()) {
					seekBar.setEnabled(true);
					if(mPlayerService.isPrepared()) {
						// Max is the duration, so progress values are in the same unit as
						// getCurrentPosition and seekTo.
						seekBar.setMax(mPlayerService.getDuration());
                        // The title is refreshed from the service when no title view is cached
                        // (after onStop or playTrack dropped it), when no text is stored, or when
                        // the placeholder is showing.
                        if (titleView == null || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(mPlayerService.getNowPlayingText());
                        }
						final int currentPos = mPlayerService.getCurrentPosition();
						if (currentPos != -1) {
							seekBar.setProgress(currentPos);
							setCurrentTime(TimeFormat.format(currentPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						final int duration = mPlayerService.getDuration();
						if (duration != -1) {
							setTotalTime(TimeFormat.format(duration));
						} else {
							setTotalTime("0:00");
						}
						// The once-a-second ticks start only while playing; a paused track keeps a
						// static position.
						if (mPlayerService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					} else {
						seekBar.setProgress(0);
					}
					// A new listener is set on each call. Only user drags seek, and only while the
					// service plays this list; the time label follows the drag whenever a service
					// exists.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override public void onProgressChanged(SeekBar seekBar,
                                                                int progress, boolean fromUser) {
							if (fromUser) {
								if (mPlayerService != null) {
									if (isPlayingThisPlaylist()) {
										mPlayerService.seekTo(progress);
									}
									setCurrentTime(TimeFormat.format(progress));
								}
							}
						}
					});
					// Pause shows while playing, play otherwise.
					setPlayButtonsVisible(mPlayerService.isPlaying());
				} else {
					// The service plays another list, so the controls reset to the no-track state.
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
                    setPlayButtonsVisible(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Asks the manager to load the saved playlist file, passing maxAge in the MAX_AGE_MILLISECS
	// extra (0 or one day from onCreate, one day from onRestart). The manager answers with
	// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
	// list instead.
	private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent(
                "com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1602277927_6e644bdcf4_PlaylistManager.class
        );
        intent.putExtra(
                "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602277927_6e644bdcf4_playlist.json"
        );
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	// The list to save goes through the manager's static current-playlist slot, set just before
	// the SAVE request starts.
	private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1602277927_6e644bdcf4_PlaylistManager.class
        );
        intent.putExtra(
                "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602277927_6e644bdcf4_playlist.json"
        );
        Audioplayer_1602277927_6e644bdcf4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	// The argument means "playing": pause shows only when it is true and the service plays this
	// list, and play shows in every other case, so one of the two is visible when both exist.
	private void setPlayButtonsVisible(final boolean visible) {
		final boolean isPlayingThis = visible && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Shuffle on tints the indicator with primaryColor and keeps its icon; off, and any other
	// mode, sets the shuffle icon again with secondaryColor.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: {
						indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					}
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
	// tinted primaryColor; OFF and unlisted modes use the plain icon in secondaryColor.
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Reads the modes through the getters, so stored preferences decide what the indicators show.
	private void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// One Toast is reused and given new text, so quick repeated taps on shuffle or repeat replace
	// the message rather than queue several.
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

	// The text is stored before the view lookup, so a title set while the view is missing is still
	// saved and compared later.
	private void setTrackTitle(final String title) {
		statusText = title;
        if (titleView == null) {
			titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Acts only once currentTimeView has been found; making the time visible again means a stop
    // during the hidden half of a blink does not leave it hidden.
    private void stopBlinking() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
	}

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    // Rewinds the bar and the time for a stopped track; the total time stays as it was.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Looks for the file under the cache service's directory; false when the service is not bound
    // or the name is null or empty.
    private boolean isCachedFileAvailable(final String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getCacheDirPath(), fileName).exists();
    }

    // Hands the loaded playlist to the service, keeping its current track when the service plays the same list
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Callers assign the playlist field first, so here it is the same list as newPlaylist. If
        // the service's list is not isSameAs it and not even isSamePlaylist, the service is left
        // alone. Otherwise the service list's own index is kept when its item matches the
        // service's current item; failing that, the current item is found in the new list by
        // indexOf, then by indexOfUri, and an index the new list lacks is skipped. The service's
        // playback state is copied and the service takes the new list; a service with no list just
        // takes it.
        if (mPlayerService != null && newPlaylist != null) {
            final Playlist servicePlaylist = mPlayerService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            mPlayerService.getCurrentItem())) {
                        final AudioItem playlistTrack = mPlayerService.getCurrentItem();
                        if (playlistTrack != null) {
                            currentIndex = newPlaylist.indexOf(playlistTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playlistTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = mPlayerService.getState();
            }
            mPlayerService.setPlaylist(newPlaylist);
            mPlayerService.retryCount = 0;
        }
    }

	// Player broadcasts about any list but this one are ignored. A state name that is not a
	// PlaybackState constant makes valueOf throw.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.ixlerel.dev863890.app957254.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(stateName);
				switch (trackState) {
					// Preparing shows the service's title and the pause button and rewinds the bar
					// to 0:00.
					case Preparing:
						if (mPlayerService != null) {
							setTrackTitle(mPlayerService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing refreshes the seek bar, which restarts the progress ticks, and ends
					// any blink.
					case Playing:
                        updateSeekBar();
						setPlayButtonsVisible(true);
						stopBlinking();
						break;
					// Stopped blanks a real title but keeps the "no track" placeholder as it is.
					case Stopped:
						resetProgress();
						setPlayButtonsVisible(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows play and starts the time blinking.
					case Paused:
						setPlayButtonsVisible(false);
						startBlinking();
						break;
				}
				// The rows redraw after every state change so each row's state marks follow
				// playback.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev863890.app957254.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Positions come in the same unit as the bar's maximum, the service's
					// duration; 0 when the extra is missing.
					final int position = intent.getIntExtra("com.ixlerel.dev863890.app957254.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.ixlerel.dev863890.app957254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a text arriving while stopped blanks a real
				// title instead of replacing it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (mPlayerService != null && mPlayerService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.ixlerel.dev863890.app957254.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev863890.app957254.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; without one the title stays.
				String error = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Registered for both the STATUS_CHANGE and LOADED cache broadcasts and treats them alike.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so the rows are redrawn.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Takes the manager's results. A loaded or expanded list replaces the activity's list, gets
    // the stored modes, is synced with the service and shown; a missing saved list starts an
    // expansion; only expansion errors stop the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old one, and a service without a list counts as playing it. With no service
                // it is false, which also guarantees mPlayerService is set wherever this flag is
                // used below.
                boolean isPlayingPlaylist;
                if (mPlayerService != null) {
					isPlayingPlaylist = mPlayerService.getPlaylist() == null
							|| mPlayerService.getPlaylist().isSamePlaylist(playlist);
				} else {
					isPlayingPlaylist = false;
				}
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audioplayer_1602277927_6e644bdcf4_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preference modes override whatever the loaded file carried; they
                    // are read before the swap, so the getters' list fallback still sees the old
                    // list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateIndicators();
                    // Loaded lists are saved straight back; expanded ones are not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        mPlayerService.setPlaylist(playlist);
                        mPlayerService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (mPlayerService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (mPlayerService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingPlaylist;
                if (mPlayerService != null) {
                    isPlayingPlaylist = mPlayerService.getPlaylist() == null
                            || mPlayerService.getPlaylist().isSamePlaylist(playlist);
                } else {
                    isPlayingPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Audioplayer_1602277927_6e644bdcf4_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateIndicators();
                    if (isPlayingPlaylist) {
                        mPlayerService.setPlaylist(playlist);
                        mPlayerService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was available.
                hideRefreshing();
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent
                        .getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error stops the spinner; save and load errors change
                    // nothing here. An unknown status name makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                            break;
                        }
                    }
                }
            }
        }
    }
}
