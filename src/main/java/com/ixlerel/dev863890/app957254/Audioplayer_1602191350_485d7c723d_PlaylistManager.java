/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist file, judges
 * it by its age, and on success hands it to AudioService and keeps it in the static current
 * playlist. An expand rebuilds that playlist with tracks from four string-array resources and can
 * then save it. Each step records a PlaylistStatus in a field and in shared preferences, where the
 * static helpers read it. A CANCEL intent is acted on as soon as it arrives, in onStartCommand.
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

public class Audioplayer_1602191350_485d7c723d_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared preferences file name for the status and as the common stem of
     * every action and broadcast name.
     */
    private static final String STATUS_SHARED_PREFS_NAME = "com.ixlerel.dev863890.app957254.Audioplayer_1602191350_485d7c723d.PlaylistManager";
    private static final String ACTION_PREFIX = STATUS_SHARED_PREFS_NAME + ".";
    private static final String ACTION_LOAD = STATUS_SHARED_PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = STATUS_SHARED_PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = STATUS_SHARED_PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = STATUS_SHARED_PREFS_NAME + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = STATUS_SHARED_PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = STATUS_SHARED_PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = STATUS_SHARED_PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = STATUS_SHARED_PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = STATUS_SHARED_PREFS_NAME + ".broadcast.ERROR";
    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.ixlerel.dev863890.app957254.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static because playlist data is too large for intent extras. Receivers read it through
     * getCurrentPlaylist() after a LOADED or EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also copies each value to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread and marked cancelled from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and polled by the worker thread during load and
     * expand.
     */
    private volatile boolean cancelled;

    public Audioplayer_1602191350_485d7c723d_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1602191350_485d7c723d_PlaylistManager");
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
        // Created before any intent is handled, since onHandleIntent and the broadcast helpers use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, along with any unfinished expansion.
        if (status != PlaylistStatus.SAVING && playlistStore != null)
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Action to cancel playlist loading or building is a special case, being handled here.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // This runs on the main thread before the intent is queued, so a load or expansion
            // already running on the worker thread sees the flags at once rather than after it
            // ends.
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty file name fails at once with ERROR_LOADING, without creating
                // a store.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins over any result, so
                    // a playlist read just before the cancel is dropped.
                    if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Playlist data can not be put in the Intent extras, since this is too much data.
                                // Broadcast receivers can get playlist data by calling getCurrentPlaylist() from this manager.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the rest of this branch works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist theCurrentPlaylist = currentPlaylist;
                String oldCurrentPlaylistId = null;
                if (theCurrentPlaylist != null) {
                    oldCurrentPlaylistId = theCurrentPlaylist.id;
                    // All four resource ids default to 0; callers must supply real string-array
                    // ids, since getStringArray throws for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean writeToFile = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist playlist;
                    Resources resources;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theCurrentPlaylist.id);
                        playlist = null;
                        return;
                    } else if ((theCurrentPlaylist != null) && ((resources = getResources()) != null)) {
                        // The builder keeps the current playlist's id and title, and the lines
                        // below copy its description, artwork, author and folder, so only the
                        // track list changes.
                        this.playlistExpander = new Playlist.PlaylistBuilder(theCurrentPlaylist.id, theCurrentPlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = theCurrentPlaylist.description;
                            this.playlistExpander.artwork = theCurrentPlaylist.artwork;
                            this.playlistExpander.author = theCurrentPlaylist.author;
                            this.playlistExpander.folder = theCurrentPlaylist.folder;
                            playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // onStartCommand or onDestroy may cancel the builder while it runs; a
                    // cancelled build is reported with the id of the playlist that was being
                    // expanded.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldCurrentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Playlist data can not be put in the Intent extras, since this is too much data.
                                // Broadcast receivers can get the expanded playlist data by calling getCurrentPlaylist()
                                // from this manager.

                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after the EXPANDED broadcast, so receivers learn
                            // of the new playlist before any SAVED or save-error broadcast.
                            if (writeToFile) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldCurrentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistFileStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The age is measured from when the load began, so time spent reading the file
                // does not add to it.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A store that was cancelled without failing leaves the status at LOADING and the
                // result null; onHandleIntent then reports the load as cancelled.
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    long fileAge = now - playlistStore.timestamp;
                    // A maxAge of 0 or less accepts any file. Otherwise, with maxAge 86,400,000
                    // and a timestamp 90,000,000 ms before now, the file is STALE; a timestamp
                    // later than now gives a negative age and is STALE too.
                    if (maxAge <= 0 || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh playlists reach AudioService; stale, failed or cancelled
                        // loads return null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other read errors, so receivers of NOT_LOADED
                // can see NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not complete a save, including a null playlist or a null or empty
        // file name, ends in ERROR_SAVING and an error broadcast.
        boolean success = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the playlistStore field, which onDestroy() leaves alone while the status is
            // SAVING.
            playlistStore = new Playlist.PlaylistFileStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // SAVED is recorded only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because the broadcast helpers read it and must report the new
        // value.
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManagerSharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (playlistManagerSharedPrefs != null) {
            SharedPreferences.Editor spEditor = playlistManagerSharedPrefs.edit();
            if (spEditor != null) {
                spEditor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows on this thread.
                spEditor.commit();
            }
        }
    }

    /**
     * Reads the last status stored by any instance, so callers need no running service; with
     * nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // NOTE: cw can't be null.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerSharedPrefs = cw.getSharedPreferences(STATUS_SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if ((playlistManagerSharedPrefs != null) && (playlistManagerSharedPrefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(
                    playlistManagerSharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // NOTE: cw can't be null.
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // NOTE: cw can't be null.
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        // NOTE: cw can't be null.
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1602191350_485d7c723d_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String lastPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the file name and playlist id only when given, so
        // receivers must handle their absence.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (lastPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name begins with this prefix, so callers can match all of them by
     * it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
