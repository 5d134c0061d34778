/*
 * Loads, expands and saves playlists for the app, handling each load, expand or save intent in
 * turn on the IntentService worker thread and reporting each outcome through local broadcasts.
 * Load reads a stored playlist, rejects it if it is older than a maximum age, and on success
 * publishes it as the static current playlist. Expand rebuilds the current playlist with tracks
 * taken from resource string arrays and can then save it. Save writes the current playlist to a
 * named file. Each step writes a status into shared preferences so other components can query it
 * statically, and a cancel intent, seen on the main thread before queuing, flags the running store
 * and builder so the worker abandons its work.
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

public class Audioplayer_1602191220_86b3fc008b_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
	 * in this app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * the accessors below; this service replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; the main thread reads it to cancel whatever store is
	 * current.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent and never cleared for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1602191220_86b3fc008b_PlaylistManager()
	{
		super("Audioplayer_1602191220_86b3fc008b_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store is cancelled here unless the status is SAVING, so a save that is under way is
		// left to finish; the builder is cancelled whenever it is pending or running.
		if(status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = (Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED);
		}

		if(playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel can reach a load or expand already running on the worker. The cancel intent is
		// still passed to super and queued, but onHandleIntent matches no action for it.
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(Audioplayer_1602191220_86b3fc008b_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistStore != null)
				{
					playlistStore.state = (Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED);
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of the three sources discards the result as
					// CANCELLED_LOADING, even though loadPlaylist may already have notified
					// AudioService.
					if(!cancelled
						&& (playlistStore == null || !playlistStore.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							// Reached when loading returned nothing without a cancel; the
							// broadcast carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist prevPlaylist = currentPlaylist;
				
				if(prevPlaylist != null)
				{
					final String playlistId = prevPlaylist.id;
					// Each resource id is read with a default of 0 when its extra is absent.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false; a null filename still reads the extra, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding =
						"".equals(filename) ? false
						: intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if(!cancelled)
					{
						playlist = null;
						if(prevPlaylist != null)
						{
							final Resources resources = getResources();
							if(resources != null)
							{
								playlistExpander =
								(new Playlist.PlaylistBuilder
									(prevPlaylist.id, prevPlaylist.title));
								if(playlistExpander != null)
								{
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									
									playlistExpander.author = prevPlaylist.author;
									playlistExpander.artwork = prevPlaylist.artwork;
									playlistExpander.description = prevPlaylist.description;
									playlistExpander.folder = prevPlaylist.folder;
									playlist = playlistExpander
										.addTracks(files, titles,
											descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
						return;
					}
					// The builder may have been cancelled from the main thread while tracks were
					// being added or built.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, before currentPlaylist is switched to it.
						AudioService.onPlaylistExpanded(playlist);
						
						if(playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is switched only after the AudioService
							// callback above has seen the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving here moves the status from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds. If it is null, this ends in ERROR_SAVING.
				savePlaylist
					(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns a playlist only when the store was neither cancelled nor failed and the stored
	 * timestamp is within maxAge; every other path returns null with the status recording why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFileStore();
		if(playlistStore != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				
				playlistStore
					.load(this, filename);

				// On cancel or failure null is returned; a failure sets ERROR_LOADING.
				if(!playlistStore.isCancelled()
					&& !playlistStore.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds maxAge and the playlist is STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					final long age = now - playlistStore.timestamp;
					
					// A non-positive max age accepts a stored playlist of any age.
					if((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent checks for a cancel.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before IOException, because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null
			&& filename != null
			&& !"".equals(filename))
		{
		
			// Set before playlistStore is replaced, so onDestroy will not cancel this store.
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistFileStore(playlist);
			if(playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore
					.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets both the field and the stored copy, so other components can read the status through
	 * getStatus without a service instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences
				("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager",
			MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Yields UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager",
			MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the stored status, not the field, so a value written by an earlier run of
	 * the service is still reported.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by action and broadcast names; getActionPrefix returns this base prefix, without the
	 * "action." segment.
	 */
	private static final String NAME_PREFIX =
		"com.ixlerel.dev863890.app957254.Audioplayer_1602191220_86b3fc008b.PlaylistManager.";

	public static String getActionPrefix()
	{
		return NAME_PREFIX;
	}

	private static final String ACTION_PREFIX =
		NAME_PREFIX + "action.";

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";

	private static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use their own prefix, separate from the action and broadcast names.
	 */
	private static final String EXTRA_PREFIX =
		"com.ixlerel.dev863890.app957254.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	private static final String BROADCAST_PREFIX =
		NAME_PREFIX + "broadcast.";
	
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";


	/**
	 * Targets this service explicitly and passes a max age of 0, so a stored playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent
			(Audioplayer_1602191220_86b3fc008b_PlaylistManager.ACTION_LOAD,
			null, context, Audioplayer_1602191220_86b3fc008b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The broadcast carries the status field as it stands, so callers set the status first;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
}
