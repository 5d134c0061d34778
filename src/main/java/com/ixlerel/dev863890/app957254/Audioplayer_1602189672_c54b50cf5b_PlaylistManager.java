/*
 * Keeps one shared playlist in a static field and changes it through queued jobs. LOAD reads a
 * file store, checks its age and makes it current. EXPAND builds a new playlist from the current
 * one plus four string-array resources, and may then save it. SAVE writes the current playlist.
 * Each job step goes through setStatus first, so the field, the stored copy and the status extra
 * of error broadcasts agree. CANCEL is caught in onStartCommand and marks the running store or
 * builder, which the jobs check after their long steps.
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

/**
 * Handles LOAD, SAVE and EXPAND intents one at a time on a worker thread and reports by local
 * broadcast. Each status is also stored, so getStatus works without an instance.
 */
public class Audioplayer_1602189672_c54b50cf5b_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the last status under STATUS_KEY; the static getStatus
	 * reads the same file through whatever context it is given.
	 */
	private static final String PREFERENCES_NAME = "com.ixlerel.dev863890.app957254.Audioplayer_1602189672_c54b50cf5b.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store and builder of the job in progress are kept in fields so onStartCommand and
	 * onDestroy, on the main thread, can cancel them while the worker uses them.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Shared by every instance and by callers of the static accessors: SAVE writes it out, EXPAND
	 * reads it as its source, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1602189672_c54b50cf5b_PlaylistManager() {
		super("Audioplayer_1602189672_c54b50cf5b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Made before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is not cancelled, so a save under way can run on. A
		// store in any other state, and a running or pending builder, is cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistStore!=null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// takes intents one by one in queue order. Cancelling here therefore reaches a job that is
		// already running. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent then does nothing with it.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore!=null) {
				playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86,400,000 ms, one day. createLoadIntent passes 0,
				// which turns the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING; broadcastError leaves the
				// filename extra out when it is null.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancel that arrived during loadPlaylist wins even over a playlist that loaded,
				// and CANCELLED_LOADING is reported.
				if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					final Intent respIntent = new Intent();
					respIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);	// action
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_STATUS, status.name());
					respIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(respIntent);
					return;
				}
				
				if (playlist != null) {
					final Intent respIntent = new Intent();
					respIntent.setAction(BROADCAST_PLAYLIST_LOADED);	// action
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so a receiver that calls
					// getCurrentPlaylist sees it.
					currentPlaylist = playlist;
					respIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_FILENAME, filename);
					respIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(respIntent);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE takes no playlist from the intent and writes whatever is current;
				// savePlaylist reports ERROR_SAVING when there is none.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reading the static field once keeps the source fixed even if setCurrentPlaylist
				// is called during the expand.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				// The four ids name string arrays that are read and passed side by side to
				// addTracks; each extra defaults to 0 when absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the check below, so the flag is still read and
				// savePlaylist later reports ERROR_SAVING; only an empty string turns saving off.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename))	// filename only used if saving is desired
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked before any resource is read, so a cancel that arrived while this job
				// waited in the queue ends it early.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist!=null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder goes into the field before the arrays are read, so a cancel
						// from the main thread can reach it during addTracks and build.
						this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (this.playlistExpander!=null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander takes the source playlist's metadata and folder before the
							// resource arrays are passed to addTracks.
							this.playlistExpander.description = sourcePlaylist.description;
							this.playlistExpander.author = sourcePlaylist.author;
							this.playlistExpander.artwork = sourcePlaylist.artwork;
							this.playlistExpander.folder = sourcePlaylist.folder;

							playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during addTracks or build outweighs a playlist that was built.
				if (this.playlistExpander!=null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; currentPlaylist is replaced and the broadcast
					// sent afterwards.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						final Intent respIntent = new Intent();
						respIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);	// action
						respIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						respIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(respIntent);
					}

					// Saving comes after the EXPANDED broadcast. savePlaylist moves status to
					// SAVING, then to SAVED or ERROR_SAVING, and sends its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistFileStore();
		
		if (playlistStore!=null) {
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the age.
				long currentTimestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A failed load sets ERROR_LOADING. A cancelled one leaves status as LOADING, and
				// onHandleIntent then sets CANCELLED_LOADING.
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) return null;
				long age = currentTimestamp - playlistStore.timestamp;
				// Example: with maxAge 5,000 and a store stamped 6,000 ms before currentTimestamp,
				// age is 6,000, so the result is STALE. A stamp later than currentTimestamp gives
				// a negative age, also STALE. A maxAge of 0 or less skips the check.
				if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a playlist that passed the checks sets FRESH. It goes to
				// AudioService.onPlaylistLoaded before onHandleIntent sends the LOADED broadcast.
				Playlist playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Status is set to SAVING again because the EXPAND path arrives here with EXPANDED;
		// onDestroy relies on SAVING to leave this store alone.
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field makes this store the one that onStartCommand marks CANCELLED.
		playlistStore = new Playlist.PlaylistFileStore(playlist);
		if (playlistStore==null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Success returns here, so each call sends exactly one of the SAVED or ERROR
			// broadcasts.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here. The field is what broadcastError sends and the stored
	 * copy is what getStatus reads, so the two match after each call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows.
				ed.commit();
			}
		}
    }

	/**
	 * Returns UNKNOWN until a status has been stored. The stored value outlives the service
	 * instance, because it lives in SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Any other value, including UNKNOWN, SAVING and every finished state, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, final String filename) {
		// The intent names this service class explicitly. A max age of 0 lets a stored playlist
		// load however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602189672_c54b50cf5b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
		final Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);	// action
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * The status extra is the value at call time, so every caller sets its error status before
	 * calling. The filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);	// action
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			newIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			newIntent.putExtra(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(newIntent);
	}
	
	public static String getActionPrefix() {
        // Action and broadcast names are this prefix plus a suffix, and receivers must match them
        // exactly; the extra keys use a different prefix.
        return "com.ixlerel.dev863890.app957254.Audioplayer_1602189672_c54b50cf5b.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
}
