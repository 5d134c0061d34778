/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistFileStore and checks its age. EXPAND builds a playlist from four resource
 * string arrays through a PlaylistBuilder, and SAVE writes the current playlist. The static
 * currentPlaylist is shared between these steps and with callers: a successful load or expand
 * replaces it, while expand and save read it. Every status change goes to a field and to shared
 * preferences, and a CANCEL intent is caught in onStartCommand before it reaches the queue.
 */
package com.ixlerel.dev863890.app957254;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602190324_44705ea89e_PlaylistManager extends IntentService {

    /**
     * The builder and store are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy read them on the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFileStore playlistStore;
    /**
     * Starts as UNKNOWN and is changed only through setStatus. broadcastError reads it, so each
     * error broadcast carries the status set just before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. It is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist; // The current playlist

    public Audioplayer_1602190324_44705ea89e_PlaylistManager() {
	super("Audioplayer_1602190324_44705ea89e_PlaylistManager");
    }

    // Sets the current playlist. Will be null if there is no
    // current playlist
    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    // Gets the current playlist. Will be null if there is no
    // current playlist
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Created before any intent is handled; every broadcast helper depends on it being set.
	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// The store is marked cancelled only while a load is pending or running, not while it holds a
	// save.
	if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
		&& (playlistStore.isPending() || playlistStore.isRunning())) {
	    // Cancel the loading
	    playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
	}
	if (playlistExpander != null) {
	    if (playlistExpander.isPending() || playlistExpander.isRunning()) {
		// Cancel the expansion
		playlistExpander.cancel();
	    }
	}
	super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can stop a LOAD or EXPAND that
     * the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Handle special cancellation cases
	if ((intent != null)
		&& ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.CANCEL"
			.equals(intent.getAction()))) {
	    // Set the cancellation flag
	    cancelled = true;
	    if (playlistStore != null) {
		// Cancel the loading
		playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
	    }
	    if (playlistExpander != null) {
		// Cancel the expansion
		playlistExpander.cancel();
	    }
	    stopSelf();
	}
	// CANCEL intents are passed on as well, so they are queued and later reach onHandleIntent,
	// which ignores them.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.LOAD"
		    .equals(action)) {
		// A load has been requested
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent
			.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME");
		// Without the extra the limit is one day. createLoadIntent passes 0, which turns off the
		// staleness check in loadPlaylist.
		final long maxAge = intent
			.getLongExtra(
				"com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);
		// A null filename yields an error broadcast with no filename extra; an empty one sends the
		// empty string.
		if ((filename == null) || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		} else {
		    Playlist result = loadPlaylist(filename, maxAge);
		    // Check for cancellation
		    if (cancelled
			    || ((playlistStore != null) && playlistStore
				    .isCancelled())
			    || ((playlistExpander != null) && playlistExpander
				    .isCancelled())) {
			// Cancellation wins over any result: a playlist read before the flag was seen is
			// dropped. playlistExpander may still be left from an earlier EXPAND.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		    }
		    if (result != null) {
			if (result != null) {
			    // Only the id goes in the intent. The playlist object itself is reachable through
			    // getCurrentPlaylist, which is updated just before sending.
			    Intent localIntent = new Intent();
			    localIntent
				    .setAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    localIntent
				    .addCategory(Intent.CATEGORY_DEFAULT);
			    // Cache the playlist as the current one
			    currentPlaylist = result;
			    localIntent.putExtra(
				    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", filename);
			    localIntent.putExtra(
				    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID",
				    result.id);
			    broadcastManager.sendBroadcast(localIntent);
			}
		    } else {
			Intent localIntent = new Intent();
			localIntent
				.setAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			localIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS",
				status.name());
			localIntent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME",
				filename);
			broadcastManager.sendBroadcast(localIntent);
		    }
		}
	    } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.EXPAND"
		    .equals(action)) {
		// An expand has been requested
		setStatus(PlaylistStatus.EXPANDING);
		// Work on the playlist that is current at this point
		final Playlist sourcePlaylist = currentPlaylist;
		// sourcePlaylist is a snapshot, so a later setCurrentPlaylist does not change the source
		// partway through.
		if (sourcePlaylist != null) {
		    String playlistId = sourcePlaylist.id;
		    // Setup defaults
		    int filesRid = 0;
		    int titlesRid = 0;
		    int descriptionsRid = 0;
		    int typesRid = 0;
		    String filename = null;
		    boolean save = false;
		    // Get the raw playlist arrays
		    filesRid = intent.getIntExtra(
			    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", 0);
		    // Each resource id defaults to 0 when its extra is missing.
		    titlesRid = intent.getIntExtra(
			    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", 0);
		    descriptionsRid = intent.getIntExtra(
			    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    typesRid = intent.getIntExtra(
			    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    filename = intent
			    .getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME");
		    // Expand the playlist
		    Playlist result = null;
		    // Only the empty string skips reading the save flag. A null filename still reads it,
		    // and savePlaylist then rejects the null with ERROR_SAVING.
		    if (!"".equals(filename)) {
			save = intent.getBooleanExtra(
				"com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    }
		    // A cancel seen before expansion starts skips the resource work entirely.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, sourcePlaylist.id);
			return;
		    } else if (sourcePlaylist != null) {
			Resources res = getResources();
			if (res != null) {
			    // The builder is kept in a field so onStartCommand or onDestroy can cancel it
			    // while addTracks runs.
			    playlistExpander = new Playlist.PlaylistBuilder(
				    sourcePlaylist.id,
				    sourcePlaylist.title);
			    if (playlistExpander != null) {
				// The four arrays are handed to addTracks side by side. Description, artwork,
				// author and folder are copied from the source playlist.
				String[] files = res.getStringArray(filesRid);
				String[] titles = res
					.getStringArray(titlesRid);
				String[] descriptions = res
					.getStringArray(descriptionsRid);
				String[] types = res
					.getStringArray(typesRid);
				playlistExpander.description = sourcePlaylist.description;
				playlistExpander.artwork = sourcePlaylist.artwork;
				playlistExpander.author = sourcePlaylist.author;
				playlistExpander.folder = sourcePlaylist.folder;
				result = playlistExpander.addTracks(files, titles,
					descriptions, types).build();
			    }
			}
		    }
		    // Check for cancellation
		    if ((playlistExpander != null)
			    && playlistExpander.isCancelled()) {
			// Catches a cancel that arrived during addTracks or build; the built result is
			// discarded.
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		    }
		    if (result != null) {
			// EXPANDED is set before AudioService and receivers are told. A save that follows
			// overwrites it with SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist.
			AudioService.onPlaylistExpanded(result);
			if (result != null) {
			    Intent localIntent = new Intent();
			    localIntent
				    .setAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    localIntent
				    .addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = result;
			    localIntent.putExtra(
				    "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID",
				    result.id);
			    broadcastManager.sendBroadcast(localIntent);
			}
			if (save) {
			    savePlaylist(result, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    // With no current playlist, the error broadcast carries neither a filename nor an id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.SAVE"
		    .equals(action)) {
		// Saves whatever playlist is current when this intent reaches the worker thread.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist,
			intent.getStringExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME"));
	    } else if ("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.CANCEL"
		    .equals(action)) {
		// Nothing to do here; cancellation is handled in onStartCommand()
	    }
	}
    }

    /**
     * Returns the playlist only when the file loads and is fresh. A stale, missing, failed or
     * cancelled load returns null, with the reason left in status. A cancelled read that did not
     * fail leaves status unchanged, and onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
	Playlist result = null;
	playlistStore = new Playlist.PlaylistFileStore();
	if (playlistStore != null) {
	    try {
		// The time is taken before reading, so time spent on the read does not count toward the
		// file's age.
		long currentTime = System.currentTimeMillis();
		// Open the playlist file
		playlistStore.load(this, filename);
		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
		    // Cancelled or failed while reading; no playlist is returned
		    if (playlistStore.hasFailed()) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		} else {
		    // Check the timestamp to make sure it is up to date
		    long age = currentTime - playlistStore.timestamp;
		    // With a one-day limit (86400000 ms), a file stamped two days ago has age 172800000,
		    // which is over the limit, so it is STALE. A timestamp in the future gives a negative
		    // age and is also STALE. A limit of 0 or less accepts any age.
		    if ((maxAge > 0L)
			    // Check for negative (user reset clock
			    // backwards?)
			    && ((age < 0L)
			    // Check for stale based on maxAge
			    || (age > maxAge))) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			result = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears only about fresh playlists, and it hears before the loaded
			// broadcast goes out.
			AudioService.onPlaylistLoaded(result);
		    }
		}
	    } catch (FileNotFoundException e) {
		// FileNotFoundException is a subclass of IOException, so its handler must come first to be
		// reached.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return result;
    }

    /**
     * Rejects a null playlist and a null or empty filename. Otherwise it wraps the playlist in a
     * new store, writes it, and broadcasts SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (((playlist == null) || (filename == null) || "".equals(filename))) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}
	setStatus(PlaylistStatus.SAVING);
	// The save reuses playlistStore; with status SAVING, onDestroy leaves it alone.
	playlistStore = new Playlist.PlaylistFileStore(playlist);
	if (playlistStore == null) {
	    return;
	} else {
	    try {
		playlistStore.save(this, filename); // Write the playlist file
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	    }
	}
    }

    /**
     * The field is updated first because broadcastError reads it right after this call.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
	SharedPreferences prefs = getSharedPreferences(
		"com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager",
		Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(key, value.name());
		// commit writes synchronously, so getStatus called from elsewhere sees the new value once
		// this returns.
		editor.commit();
	    }
	}
    }

    /**
     * Reads the persisted value, which survives this service's destruction. It returns UNKNOWN
     * only when no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(
		"com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager",
		Context.MODE_PRIVATE);
	if ((prefs != null)
		&& prefs.contains("STATUS")) {
	    status = PlaylistStatus.valueOf(prefs.getString(
		    "STATUS", PlaylistStatus.UNKNOWN
			    .name()));
	}
	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Max age 0 means a playlist loaded through this intent is never judged stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(
		"com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.action.LOAD",
		null, context,
		Audioplayer_1602190324_44705ea89e_PlaylistManager.class);
	intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", filename);
	intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS",
		0L);
	return intent;
    }

    private void broadcastSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.PLAYLIST_SAVED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", filename);
	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must handle either extra being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction("com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names begin with this prefix, e.g. prefix + "action.LOAD". Extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
	return "com.ixlerel.dev863890.app957254.Audioplayer_1602190324_44705ea89e.PlaylistManager.";
    }
}
