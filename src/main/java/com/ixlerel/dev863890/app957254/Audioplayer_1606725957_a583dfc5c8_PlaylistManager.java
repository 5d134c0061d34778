/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent's action.
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistFileStore, and
 * expansion builds a larger playlist from four string-array resources with a
 * Playlist.PlaylistBuilder. Each outcome is recorded as a PlaylistStatus through setStatus, which
 * keeps it in a field and in SharedPreferences so getStatus and the is helpers can read it from
 * any context. The static currentPlaylist links the actions: a load, an expand or
 * setCurrentPlaylist sets it, and expand and save read it. A cancel intent sets flags from the
 * main thread, and the worker checks them after loading and after building.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1606725957_a583dfc5c8_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built from this prefix, which getActionPrefix
     * exposes.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent only through the LocalBroadcastManager, so only receivers registered with it
     * in this app process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Save the expanded playlist (the filename is set by EXTRA_FILENAME)
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID"; // id of string array
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID"; // id of string array
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // id of string array
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // id of string array
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS"; // How many milliseconds old the playlist file can be before it is seen as stale. Defaults to a day (1000 * 60 * 60 * 24). A value of zero disables the age check.
    /**
     * Carries PlaylistStatus.name(), so the string turns back into a constant with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * saveStatus and getStatus both open this preferences file, and both must use it for a written
     * status to be read back.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev863890.app957254.Audioplayer_1606725957_a583dfc5c8.PlaylistManager";

    /**
     * Kept in memory for this instance and mirrored into SharedPreferences by setStatus, so other
     * components can read it through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * It is static, so it outlives a service instance and is shared by the worker thread and every
     * caller of the static accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Only onStartCommand sets this, on the main thread, and the worker reads it, hence volatile.
     * It is never reset, so once set, every later LOAD or EXPAND handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the latest load or save, and the next field holds the builder of the
     * latest expand, so onStartCommand and onDestroy can cancel whichever is running.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audioplayer_1606725957_a583dfc5c8_PlaylistManager() { super("Audioplayer_1606725957_a583dfc5c8_PlaylistManager"); }

        @Override
        public void onCreate() {
            super.onCreate();
            // Obtained here, before any intent is handled, because every broadcast path uses it.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // A save in progress is not flagged cancelled, because playlistStore holds the writer
            // while status is SAVING.
            if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }

            super.onDestroy();
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not after queued work, so a
        // cancel can reach a load, expand or save that is already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent later receives it and matches none
        // of its actions, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets receivers recognise this service's actions and broadcasts, whose names all start with
     * this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

        static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        /**
         * Reads the status that setStatus committed, so it works without a live service instance.
         * An absent key yields UNKNOWN, and a stored value that names no PlaylistStatus makes
         * valueOf throw IllegalArgumentException.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                // Must match the key that setStatus passes to saveStatus.
                String keyName = "STATUS";
                if (prefs.contains(keyName)) status = PlaylistStatus.valueOf(prefs.getString(keyName, PlaylistStatus.UNKNOWN.name()));
            }

            return status;
        }

        static boolean isExpanding(ContextWrapper context) {
            return getStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so that isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // after how many milliseconds the playlist-file is seen as stale.
                Playlist playlist = null;

                // A null or empty name fails before any store is created. broadcastError adds the
                // name only when it is non-null, so an empty name is still sent.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null); return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation wins over any result that loadPlaylist returned. The expander is
                // the one kept from this instance's last EXPAND, so a cancelled earlier expand
                // also marks this load cancelled.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets this playlist. The status is already FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load, an earlier expand or
                // setCurrentPlaylist must have set it first.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                Playlist expanded = null;
                // All four array ids must be supplied, because the default 0 names no resource and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME); // for the playlist-file that needs to be saved after expanding
                // Example: a name of list with the flag true gives true, and an empty name gives
                // false whatever the flag. A null name with the flag true gives true, and
                // savePlaylist then records ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked once before building. A cancel that arrives during the build shows up
                // through the expander's isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building so that onStartCommand or onDestroy
                        // can cancel this build.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata onto the expander so the
                            // expanded playlist carries it.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.folder = sourcePlaylist.folder;

                            // expand the resource arrays into the full playlist
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled build is reported as
                // cancelled even if it returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    // EXPANDED is committed before AudioService and receivers are told. A
                    // following save then moves the status on to SAVING, and then to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is swapped to it
                    // just below.
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast that the expanded playlist is ready
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        // Unlike the LOADED broadcast, this one carries only the playlist id, with
                        // no status or file name.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                }
                else {
                    // Reached when getResources returned null or the build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is committed here and again inside savePlaylist. Committing it here makes
                // isSavingOrExpanding true before the null checks run.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is when this intent is handled, not when it
                // was sent. A null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

                return;
            }
        }
    }

        /**
         * Returns null for stale, missing, unreadable, failed or cancelled files. Each case leaves
         * its own status, except cancellation, which leaves the status unchanged.
         */
        private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
            // A new store is created for each load and kept in the field so that a cancel can mark
            // it.
            playlistStore = new Playlist.PlaylistFileStore();
            if (playlistStore == null) return null;
            Playlist playlist = null;

            try {
                // Taken before loading, so the age is measured from when the load began rather
                // than when it finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped two days
                    // earlier gives an age of 172,800,000, which is over the limit, so the result
                    // is STALE. A negative age, meaning a timestamp ahead of now, is also stale. A
                    // limit of zero or less skips this check.
                    if (maxAgeMillisecs > 0) {
                        if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = playlistStore.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        /**
         * Used by SAVE and by EXPAND with saving. It sends the SAVED or ERROR broadcast itself, so
         * callers send nothing more.
         */
        private void savePlaylist(Playlist playlist, String fileName) {
            if (playlist == null || fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }

            setStatus(PlaylistStatus.SAVING);

            // The new store replaces any earlier load's store in the field, so onDestroy sees this
            // writer and, while the status is SAVING, leaves it uncancelled.
            playlistStore = new Playlist.PlaylistFileStore(playlist);
            if (playlistStore == null) return;

            try {
                playlistStore.save(this, fileName);
                // SAVED is committed before broadcastSaved, so a receiver that calls getStatus
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

        /**
         * setStatus must run before broadcastError, which sends the current status.
         */
        private void setStatus(PlaylistStatus status) {
            // broadcastError in this instance reads the field, and getStatus reads the preference
            // from anywhere else.
            this.status = status;
            saveStatus("STATUS", status);
        }

        private void saveStatus(String keyName, PlaylistStatus status) {
            SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(keyName, status.name());
                    // commit writes synchronously, so getStatus sees the value as soon as
                    // setStatus returns. It blocks only the worker thread.
                    editor.commit();
                }
            }
        }

    /**
     * Builds an explicit intent for this service. It sets the age limit to 0, so loads started
     * through it never end as STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606725957_a583dfc5c8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The field is read at send time, so the latest setStatus decides what receivers see.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The file name and playlist id are added only when non-null, so receivers must check
        // whether they are present.
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
