/*
 * Runs playlist work on a background worker as an IntentService. A LOAD intent reads a playlist
 * file and checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as local broadcasts,
 * while the loaded or expanded playlist itself sits in a static field that receivers read through
 * getCurrentPlaylist. Each status change is also stored in private SharedPreferences, so the
 * static getStatus helpers can report progress to other components. A CANCEL intent is acted on in
 * onStartCommand, which flags the running store or builder so that the worker's later checks
 * report a cancelled status.
 */
package com.ixlerel.dev863890.app957254;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602277927_6e644bdcf4_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the single "STATUS" key, written by saveStatus
	 * and read by getStatus.
	 */
	public static final String PREFERENCES = "com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager";
	
	/**
	 * Prefix for every Action and BroadcastAction string, so LOAD becomes this prefix followed by
	 * "action.LOAD". It differs from EXTRA, which prefixes the extra keys instead.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev863890.app957254.Audioplayer_1602277927_6e644bdcf4.PlaylistManager.";
	}
	
	public static final String EXTRA = "com.ixlerel.dev863890.app957254.PlaylistManager";
	
	/**
	 * Static, so it is shared by every instance of the service and outlives a stopped instance
	 * while the process lives. LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	/**
	 * These are written on the worker thread and read or flagged from onStartCommand and
	 * onDestroy, which run on the main thread; volatile makes each new reference visible across
	 * both threads.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and not cleared again within this instance, so every later LOAD
	 * or EXPAND on the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast goes through it, so only receivers registered with the
	 * same in-process manager hear them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audioplayer_1602277927_6e644bdcf4_PlaylistManager() {
		super("Audioplayer_1602277927_6e644bdcf4_PlaylistManager");
		// Only the in-memory field starts at UNKNOWN; the stored preference keeps its previous
		// value until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String extraFilename = intent.getStringExtra(Extra.FILENAME);
				// With no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// 1 Day
				
				// For an empty name the error broadcast carries "" as FILENAME; for a null name
				// the key is left out.
				if (extraFilename == null || "".equals(extraFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extraFilename, null);
				} else {
					final Playlist playlist = loadPlaylist(extraFilename, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a playlist loaded
					// while CANCEL arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extraFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BroadcastAction.PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only the filename and id travel in the broadcast. Receivers get the
							// playlist itself through getCurrentPlaylist.
							currentPlaylist = playlist; 
							loadedIntent.putExtra(Extra.FILENAME, extraFilename);
							loadedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast 'not loaded'
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						notLoadedIntent.putExtra(Extra.STATUS, status.name());
						notLoadedIntent.putExtra(Extra.FILENAME, extraFilename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else
				if (Action.EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none,
					// the error broadcast carries neither filename nor id.
					Playlist playlist = currentPlaylist;
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						final String playlistId = playlist.id;
						// Create playlist
						final int extraFilesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
						final int extraTitlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
						final int extraDescriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
						final int extraTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
						String extraFilename = intent.getStringExtra(Extra.FILENAME);
						// A null filename passes this test, because "".equals(null) is false;
						// savePlaylist then rejects it and reports ERROR_SAVING.
						final boolean saveAfterExpanding = (!"".equals(extraFilename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
						
						// Expand
						if (cancelled) {
							playlist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						} else {
							
							if (playlist == null) {
								
							} else {
								final Resources resources = this.getResources(); 
								if (resources != null) {
									// We need to pass the new defaults, which we stored inside currentPlaylist,
									// to the expand() method
									playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
									if (playlistExpander != null) {
										final String[] files = resources.getStringArray(extraFilesResId);
										final String[] titles = resources.getStringArray(extraTitlesResId);
										final String[] descriptions = resources.getStringArray(extraDescriptionsResId);
										final String[] types = resources.getStringArray(extraTypesResId);
										
										playlistExpander.description = playlist.description;
										playlistExpander.author = playlist.author;
										playlistExpander.artwork = playlist.artwork;
										playlistExpander.folder = playlist.folder;
										
										playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
									} else {
										playlist = null;
									}
								} else {
									playlist = null;
								}
							}
						}
						
						// The builder's flag is checked after build, so a cancel that lands during
						// addTracks or build discards the result.
						if ((playlistExpander != null && playlistExpander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// This receives the expanded playlist, the one that gets stored
								// and broadcast.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null) {
									// Broadcast updated playlist
									final Intent expandedIntent = new Intent();
									expandedIntent.setAction(BroadcastAction.PLAYLIST_EXPANDED);
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The field is updated before the broadcast, so a receiver
									// that calls getCurrentPlaylist already gets the expanded
									// playlist.
									currentPlaylist = playlist;
									expandedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(expandedIntent);
								}
								// Saving comes after the expanded broadcast, so status goes
								// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(playlist, extraFilename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
				} else
					if (Action.SAVE.equals(action)) {
						// A null current playlist or a missing filename ends in ERROR_SAVING and
						// an error broadcast from savePlaylist.
						setStatus(PlaylistStatus.SAVING);
						Playlist playlist = currentPlaylist;
						final String extraFilename = intent.getStringExtra(Extra.FILENAME);
						savePlaylist(playlist, extraFilename);
					} else 
						if (Action.CANCEL.equals(action)) {
							
						}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left running so the file write can finish; the builder is
		// cancelled either way.
		if (status == PlaylistStatus.SAVING) {
			// Do not interrupt
		} else {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind queued work. stopSelf then leads to onDestroy,
		// which flags the store and builder again.
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.CANCEL.equals(action)) {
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
		// Every intent, CANCEL included, still goes to the superclass so it is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistFileStore();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the age is measured from when loading began, against
				// the timestamp stored in the file.
				final long timestamp = System.currentTimeMillis();

				playlistStore.load(this, filename);
				// If open reports cancellation or an error, null is returned; an error sets
				// ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = timestamp - playlistStore.timestamp;

					// A maxAge of zero or less accepts any age. With maxAge 86,400,000, a file
					// saved 2 hours earlier has age 7,200,000 and loads as FRESH; one saved 30
					// hours earlier is STALE and null is returned. A negative age, a timestamp in
					// the future, counts as stale.
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				loadedPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; every other path, whether a null
	 * playlist, a missing filename or an IOException, falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistFileStore(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * In-memory copy of the stored status; onDestroy and the broadcast helpers read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status;

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String keyName, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so the new status is on disk before the following
				// broadcast and other components reading getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written, for example before the service has
	 * handled any intent.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) { 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a LOAD or EXPAND is in progress, going by the stored status rather than this
	 * process's in-memory field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit intent aimed at this service; the caller still has to pass it to
	 * startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(Action.LOAD, null, context, Audioplayer_1602277927_6e644bdcf4_PlaylistManager.class);
		loadIntent.putExtra(Extra.FILENAME, filename);
		loadIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);	// 0=Always reload regardless of age
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BroadcastAction.PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * STATUS is always sent, taken from the current status field, so receivers tell the failure
	 * kind apart by it; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BroadcastAction.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Extra.STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Intent actions the service accepts; CANCEL is acted on in onStartCommand and does nothing in
	 * onHandleIntent.
	 */
	public static class Action {
		public static final String LOAD = getActionPrefix() + "action.LOAD";
		public static final String SAVE = getActionPrefix() + "action.SAVE";
		public static final String EXPAND = getActionPrefix() + "action.EXPAND";
		public static final String CANCEL = getActionPrefix() + "action.CANCEL";
	}
	
	/**
	 * Extra values to be sent to either start the service or return information to the listener.
	 */
	public static class Extra {
		/**
		 * Sent with <code>Action.LOAD</code>, <code>Action.EXPAND</code> and <code>Action.SAVE</code> intents and with broadcasts.
		 */
		public static final String FILENAME = EXTRA + ".extra.FILENAME";
		/**
		 * Sent when <code>Action.LOAD</code> intents.
		 */
		public static final String MAX_AGE_MILLISECS = EXTRA + ".extra.MAX_AGE_MILLISECS";
		/**
		 * Sent when <code>Action.EXPAND</code> intents.
		 */
		public static final String FILES_RES_ID = EXTRA + ".extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA + ".extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA + ".extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA + ".extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = EXTRA + ".extra.SAVE_AFTER_EXPANDING";

		public static final String PLAYLIST_ID = EXTRA + ".extra.PLAYLIST_ID";
		
		/**
		 * Sent when a broadcast intent could not load/expand/save the playlist.
		 */
		public static final String STATUS = EXTRA + ".extra.STATUS";
	}
	
	/**
	 * Actions of the local broadcasts sent back to listeners; PLAYLIST_NOT_LOADED and ERROR carry
	 * a STATUS extra with the status name.
	 */
	public static class BroadcastAction {
		public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	}
	
}
