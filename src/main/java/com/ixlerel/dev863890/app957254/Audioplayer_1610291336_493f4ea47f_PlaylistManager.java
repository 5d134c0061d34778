/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A cancel request is acted on in onStartCommand,
 * on the main thread, by setting the volatile flags and store and builder state that the worker
 * checks between steps. Each status change is kept in a field and also written to private
 * SharedPreferences, so other components can read it through the static getStatus helpers without
 * binding to the service. The loaded or expanded playlist goes into a static field, which expand
 * and save read as their input.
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
 * An IntentService subclass that loads, expands and saves playlists and
 * reports its status through local broadcasts.
 */
public class Audioplayer_1610291336_493f4ea47f_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with this prefix, so a receiver can match all
     * of them by prefix through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.";
    private static final String ACTION_LOAD = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter namespace than the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The SharedPreferences file that holds the status, stored under STATUS_KEY as the
     * PlaylistStatus enum name.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev863890.app957254.Audioplayer_1610291336_493f4ea47f.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Static, so it outlives each service instance; it is replaced after a fresh load or a
     * successful expand, and it is the input for expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFileStore playlistStore;
    /**
     * Set only by a cancel intent in onStartCommand; load and expand check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper and onHandleIntent send through this, so it has to be created
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running file operation unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
        }
        // cancel a running playlist expansion
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /** Handles cancel requests right away, before queued work is processed. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a load
        // or expand already running on the worker; the cancel intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1610291336_493f4ea47f_PlaylistManager() {
        super("Audioplayer_1610291336_493f4ea47f_PlaylistManager");
    }

    /**
     * The field is updated first, then the status is persisted with a synchronous commit, so
     * getStatus from another component sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved (String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is attached so receivers can tell which failure or cancellation
     * occurred; the filename and id are added only when known.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86,400,000 ms (24 h) is treated as
                // stale; createLoadIntent passes 0, which turns the age check off.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);

                    // Checked after loading, because a cancel may arrive while the file is being
                    // read; a cancelled load reports CANCELLED_LOADING even if a playlist was
                    // returned.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // test if we should cancel playlist loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // immediately update current playlist
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            // Receivers get the id here and can read the playlist itself through
                            // getCurrentPlaylist, which was set just above.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // copy playlist
                final Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String sourcePlaylistId = sourcePlaylist.id;
                // All four resource ids are needed: with the default 0, getStringArray throws
                // Resources.NotFoundException, and this method does not catch it.
                int playlistFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename still passes here; for example,
                // null with SAVE_AFTER_EXPANDING true calls savePlaylist, which then reports
                // ERROR_SAVING, while "" never saves.
                boolean saveAfterExpanding = !"".equals(playlistFilename);
                saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Resources resources;
                Playlist playlist;
                Intent broadcast;

                // A cancel that arrived before expansion started stops it here, before any
                // resources are read.
                if (cancelled) {
                    // test if we should cancel playlist expansion
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                    // expand playlist
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(playlistFileResId);
                        final String[] titles = resources.getStringArray(playlistTitleResId);
                        final String[] descriptions = resources.getStringArray(playlistDescriptionResId);
                        final String[] trackTypes = resources.getStringArray(playlistTrackTypeResId);
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.artwork = sourcePlaylist.artwork;
                        playlistExpander.folder = sourcePlaylist.folder;

                        // The four arrays are passed in the same order as their resource ids were
                        // read.
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // is cancelled during expanding?
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is persisted before the broadcast, so a receiver that calls
                    // getStatus already sees it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, before the current playlist is replaced by it.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // immediately update current playlist
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // start saving playlist
                    if (saveAfterExpanding) {
                        // The save runs at once on this worker thread, after the expanded
                        // broadcast, and moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; a null playlist or a missing
                // or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh enough;
     * on every other path it returns null and leaves the status for the caller to report, which is
     * still LOADING after a cancel without failure.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so a cancel request or onDestroy can mark the store cancelled while load
        // runs.
        playlistStore = new Playlist.PlaylistFileStore();

        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long timeMillis = System.currentTimeMillis();
                playlistStore.load(Audioplayer_1610291336_493f4ea47f_PlaylistManager.this, playlistFilename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // nothing to return
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAge = timeMillis - playlistStore.timestamp;

                    // For example, maxAge 500 with a timestamp 1000 ms before the load start gives
                    // age 1000 and STALE; a timestamp in the future gives a negative age and is
                    // also STALE; maxAge 0 skips the check.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(Audioplayer_1610291336_493f4ea47f_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent makes it the
                        // current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early after SAVED and the saved broadcast; every other path, including
     * invalid arguments, reaches ERROR_SAVING and an error broadcast carrying the filename, which
     * may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in a field like the load store, though onDestroy leaves it running while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistFileStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(Audioplayer_1610291336_493f4ea47f_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, not apply, so the value is written before the worker moves on to the next step.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it works from any ContextWrapper without the service
     * running; it returns UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * True while a load or an expansion is running, based on the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * True while a save or an expansion is running; an expand with save-after goes from EXPANDING
     * to SAVING, so this stays true across both steps.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 disables the staleness check, so any stored playlist is loaded whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610291336_493f4ea47f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
