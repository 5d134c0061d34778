/*
 * Loads a playlist from a file, expands the current playlist with track data from string-array
 * resources, and saves the current playlist to a file, reporting each outcome through local
 * broadcasts. Load, expand and save intents run one at a time on the IntentService worker thread
 * in onHandleIntent, while a cancel intent is acted on at once in onStartCommand by flagging the
 * running store or builder. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through getStatus and its
 * helpers. The resulting playlist goes into a static field just before the loaded or expanded
 * broadcast, and the expand and save actions read it back as their input.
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

public class Audioplayer_1602191545_d3e4adbd63_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev863890.app957254.Audioplayer_1602191545_d3e4adbd63.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev863890.app957254.PlaylistManager.extra.STATUS";

    /**
     * One day in milliseconds: 1 * 24 * 3600 * 1000 = 86,400,000, which still fits in int
     * arithmetic before widening to long. Used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 1 * 24 * 3600 * 1000; // 1 day

    /**
     * Written on the main thread by a cancel intent and read on the worker thread between steps,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Feeds the status extra of error and not-loaded broadcasts, so it must be set before those
     * broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder and store of the job in progress are kept in fields so onStartCommand and
     * onDestroy, on the main thread, can cancel them mid-run.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFileStore playlistStore;
    private LocalBroadcastManager broadcastManager;

    /**
     * Input to the expand and save actions and output of load and expand; set only through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Adds a trailing dot to the prefix that starts every action and broadcast name built here,
     * for example ACTION_PREFIX + ".broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1602191545_d3e4adbd63_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1602191545_d3e4adbd63_PlaylistManager.class.getSimpleName());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent is handled; every broadcast method sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // kill any background loading in progress ...
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // A load is stopped by setting the store's state directly, but a store that is saving
            // is left to finish, which is why the SAVING status is checked first.
            playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
        }
        // ... or expanding
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // kill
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
        // The cancel intent still reaches the queue through super, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //-- Load a playlist from disk
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the file may be at most one day old; createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                // A null or empty filename fails before any file access; the error broadcast then
                // carries no filename for null and an empty one for "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;                    
                }
                // do the actual load
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // broadcast loaded playlist
                if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                				(this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    // A null playlist (stale, missing, failed or cancelled load) still goes to
                    // broadcastLoaded, which reports it as NOT_LOADED with the current status.
                    broadcastLoaded(playlist, filename);
                    return;
                }
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // Any cancel flag raised during the load ends here, even if a playlist was read.
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                //-- Expand a playlist into memory with strings (resource id's)
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the last loaded or expanded playlist; with none there is
                // nothing to expand, so the error carries neither filename nor id.
                final Playlist playlist = getCurrentPlaylist();
                
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id; // the old playlist   
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                               
                // All four resource ids are expected; a missing extra yields 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so saving is attempted and savePlaylist then
                // reports ERROR_SAVING; only an empty filename suppresses the save.
                boolean saveAfterExpanding = 
                        (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // do the actual expanding
                Playlist newPlaylist = null;
                // Checked once before building; a cancel that arrives later is caught through the
                // builder's own cancelled state.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs so a cancel intent can
                            // reach the builder while it works.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's metadata and asset folder.
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.folder = playlist.folder;
                                newPlaylist = this.playlistExpander
                                                  .addTracks(files, titles, descriptions, trackTypes)
                                                  .build();
                            }
                        }
                    }
                }
                
                // A cancelled builder skips this block even if build returned a playlist, and the
                // request ends as CANCELLED_EXPANDING.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, so it sees the new playlist
                        // before any receiver does.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // broadcast new expanded playlist
                        if (newPlaylist != null) {
                            broadcastExpanded(newPlaylist);
                        }
                        // save playlist if requested
                        if (saveAfterExpanding) {
                            // Saves newPlaylist directly; broadcastExpanded has already made it
                            // the current playlist.
                            savePlaylist(newPlaylist, savePlaylistFilename);
                        }
                    } else {
                        // Reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                //-- Save the expanded playlist to disk
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, savePlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                //-- Cancel everything
                // do nothing; already handled in onStartCommand() above
            }
        }
    }
    
    /**
     * Load a playlist from disk
     *
     * @param filename The specified filename
     * @param maxAgeMillis The maximum age that a playlist file is allowed to be
     * @return The playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFileStore();            
        if (playlistStore != null) {
            try {
                // The time is taken before the file is read, so slow reading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 and a file stamped two days ago give
                    // ageMillis 172,800,000, which is too old, so the status is STALE and null is
                    // returned; a timestamp in the future (negative age) is also STALE, and
                    // maxAgeMillis 0 skips the check.
                    long ageMillis = now - playlistStore.timestamp;
                    // check maximum allowed age
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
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
                // Caught before IOException because FileNotFoundException is its subclass;
                // otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each failure path (null playlist, null or empty filename, IOException) ends in ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field points cancel intents at this save store; onDestroy skips it
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistFileStore(playlist);            
            if (playlistStore != null) {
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
     * The field feeds the status extra of broadcasts, and the persisted copy feeds getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);        
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        // The preferences file is named by ACTION_PREFIX, the same name getStatus reads, so the
        // two must stay in step.
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, 
                                                                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value before the
                // following broadcast goes out.
                ed.commit();
            }
        }
    }
    
	static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN until setStatus has written the key at least once.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                                                ACTION_PREFIX,
                                                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status, so any component holding a context can query it
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; the max age of 0 disables the staleness
        // check in loadPlaylist.
        Intent loadIntent = new Intent(ACTION_LOAD, null, 
                                                  context, 
                                                  Audioplayer_1602191545_d3e4adbd63_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }
    
    private void broadcastSaved(String filename) {
        // broadcast save success
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The current playlist is set before sending, so receivers can read it through
     * getCurrentPlaylist. A null playlist sends NOT_LOADED with the current status instead.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // playlist is shared between the threads
            Audioplayer_1602191545_d3e4adbd63_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // playlist is shared between the threads
            Audioplayer_1602191545_d3e4adbd63_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always rides along so receivers can tell a cancel from a failure; filename
        // and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
