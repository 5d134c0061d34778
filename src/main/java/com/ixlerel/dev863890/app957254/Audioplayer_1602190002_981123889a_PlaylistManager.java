/*
 * Runs playlist loading, expanding and saving as queued background work for an IntentService, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through a PlaylistFileStore and checks its age. EXPAND rebuilds the current
 * playlist with tracks from string-array resources and may save it, and SAVE writes the current
 * playlist. The result is held in the static currentPlaylist, and each stage change goes both to
 * the status field and to SharedPreferences, so the static is...() helpers can read it from other
 * components. CANCEL is handled in onStartCommand on the main thread, so it can flag and cancel
 * the store and builder while worker-thread work is still running.
 */
package com.ixlerel.dev863890.app957254;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602190002_981123889a_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the handlers replace it only after a successful
	 * load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The store, builder, cancel flag and status are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	/**
	 * Once a CANCEL intent sets this, it stays true for this service instance, so any later LOAD
	 * or EXPAND intent handled by the same instance finishes as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1602190002_981123889a_PlaylistManager () {
		super("Audioplayer_1602190002_981123889a_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so a write in progress is not cut short; any other
		// pending or running store, and any pending or running builder, is cancelled before the
		// service goes away.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here rather than in onHandleIntent, because onHandleIntent runs
			// intents one at a time and would only reach this one after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on to be queued; the queued CANCEL does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Intents
				// from createLoadIntent pass 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is published only if none of the three cancel signals was raised:
					// the service flag, the store or the builder.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist() see
								// the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						// Whatever was loaded is dropped, and currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the store and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id must name a string array; the default 0 is not a valid
					// resource id, so getStringArray would throw for a missing extra.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the extra,
					// and if that extra is true, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Kept in a field rather than a local, so onStartCommand and
								// onDestroy can cancel it while addTracks or build is running.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.artwork = playlist.artwork;
									playlistExpander.folder = playlist.folder;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked again after building, because a cancel may arrive during addTracks
					// or build; a cancelled expansion publishes nothing and saves nothing.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, currentPlaylist is replaced before the
								// broadcast so receivers see the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the failure is
					// reported without a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the write so that onDestroy leaves the store running; a
				// null currentPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// no-op
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A fresh store is made for each load and kept in the field, so a cancel can reach it
		// while load runs.
		playlistStore = new Playlist.PlaylistFileStore();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the store is cancelled or reports an error without throwing, null is returned;
				// the error sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with the default limit of 86,400,000 ms, a store timestamp
					// 90,000,000 ms before the start time gives an age of 90,000,000. That is over
					// the limit, so the result is STALE and null is returned.
					final long age = (timestamp - playlistStore.timestamp);
					// a non-positive max age disables the staleness check
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// A negative age, meaning a store timestamp later than the start time,
						// also counts as stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for the failure to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on every path that does not finish the write: a null playlist, a null or
		// empty filename, or an IOException. Each of those ends as ERROR_SAVING with an error
		// broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFileStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status that broadcasts carry and also persists it, so getStatus in
	 * other components sees each stage change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling thread, so the stored status is
				// current by the time the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last persisted status, which is not cleared when the service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws for a stored name that matches no PlaylistStatus constant, so
				// renaming a constant breaks reading a value saved under the old name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers consult only the persisted status, not the running service, so any component
	 * with a context can call them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds a LOAD intent for this service with a max age of 0, which disables the staleness
	 * check, so the file is used however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602190002_981123889a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name tells receivers which stage failed; the filename and playlist id are
	 * added only when non-null, so receivers must allow them to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    public static final String ACTION_LOAD = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ERROR = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PREFERENCES_NAME = "com.ixlerel.dev863890.app957254.Audioplayer_1602190002_981123889a.PlaylistManager";
    /**
     * The ACTION_ and BROADCAST_ constants all begin with this prefix; the EXTRA_ keys use a
     * shorter one and do not.
     */
    public static String getActionPrefix() { return PREFERENCES_NAME + "."; }
}
