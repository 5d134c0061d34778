/*
 * Runs an Android service that owns an in-memory AudioCacheMap of audio items keyed by source URI
 * and tied to a named cache file. download() marks an item QUEUED, enters the foreground and
 * starts FileDownloader. FileDownloaderReceiver turns the downloader's broadcasts into item states
 * and AudioCache broadcasts, and when the last tracked download ends it saves if changed and
 * leaves the foreground. Saves and loads go to AudioCacheSaver and AudioCacheLoader by file name
 * only, with the map itself published in the static cacheMaps registry. savingFileName and
 * loadingFileName drop duplicate requests, and lastUpdateTime against lastSaveTime decides whether
 * a save is due.
 */
package com.ixlerel.dev863890.app957254;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Stamped with the wall-clock time by internalStatusListener on every item state change, and
     * by the loader receiver after a load or merge; isChanged compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Moves only when the saver confirms SAVED for the file being saved, and then takes
     * saveStartTime rather than the confirmation time, so a change made while the save ran still
     * counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken in startSave just before the saver is started; it becomes lastSaveTime only if that
     * same save is later confirmed.
     */
    private long saveStartTime;
    /**
     * Number of downloads holding the foreground notification: raised once per download() call and
     * lowered once per final result of a current or pending download. It is clamped at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;
    /**
     * Name of the cache file whose entries the cache field holds, empty until one is chosen.
     * download() stamps it on each request so the receiver can tell results for this file from
     * results for another one.
     */
    private String currentFileName = "";
    /**
     * When non-empty, this file is loaded as soon as the running save ends, whether it succeeded,
     * was cancelled or failed. loadCache clears it when it starts loading that same name.
     */
    private String pendingFileName = "";
    /**
     * Name of the file the saver is working on, or empty when idle. A save request for the same
     * name is dropped, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded in normal (non-merge) mode, or empty when idle; it plays the
     * same guard role for the loader that savingFileName plays for the saver.
     */
    private String loadingFileName;

    /**
     * Optional second listener; internalStatusListener calls it after sending its broadcast, and
     * only when it is not null.
     */
    private StatusListener statusListener;

    /**
     * Process-wide registry from cache file name to map. It is static so it outlives this service
     * instance, and it is created lazily by putCacheMap. The saver is started with only a file
     * name, so the map has to be registered here under that name first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size argument passed to every AudioCacheMap this service creates, both at field
     * initialisation and when a fresh map replaces the current one.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Shared by every map this service adopts: mergeCache and switchCurrent reattach it, so
     * deletions from whichever map is current are reported through this service's broadcasts.
     */
    private AudioCacheMap.FileRemovalListener removalListener =
            new AudioCacheMap.FileRemovalListener() {
                // The removed flag tells whether the file was actually deleted. A failed
                // removal is reported as an error that carries the path.
                @Override
                public void onFileRemoved(String key, String path, boolean removed) {
                    if (removed) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built at field initialisation without a status listener; onCreate attaches
     * internalStatusListener, or replaces the map if it is null or the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removalListener);

    /**
     * Every map made current is given this listener, so each item state change both marks the
     * cache as changed for isChanged and is re-broadcast locally.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();

            {
                // The state travels as the enum's name() and the item key in the FILE extra, so
                // listeners get the key rather than a path.
                Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.STATUS", status.name());
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }

            // The optional external listener is called after the broadcast has already been sent,
            // and only when it is not null.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The order of steps matters: the static cache directory is set before any map builds paths,
     * broadcastManager is obtained before any receiver is registered, and the channel exists
     * before the first notification. Each receiver is created and registered only when its field
     * is null, so a receiver is not registered twice on the same instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheMap.cacheDir is static and so shared by all maps; it points at an "audio"
        // subfolder of the app's cache directory, which download() creates on demand with mkdirs.
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();

        {
            // Every broadcast sent or received by this service goes through this in-process
            // manager, so it must be set before the receivers below are registered.
            broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

        {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26. The id "audio_cache" must match the
            // one used in getNotificationBuilder, and the channel is set to low importance with no
            // badge, lights or vibration, hidden on the lock screen, so frequent progress updates
            // stay quiet.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = "audio_cache";
                String channelName = getString(R.string.audio_manager_notification_channel);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Swaps in a real map when the field is null or still holds the shared EMPTY sentinel, so
        // the item setters below have a map to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    removalListener);
        }
        // Without this listener the map's state changes would neither be broadcast nor stamp
        // lastUpdateTime, and isChanged would stay false.
        cache.statusListener = internalStatusListener;

        // Listens for the five FileDownloader outcomes: downloading, progress, downloaded,
        // cancelled and error. The filter carries CATEGORY_DEFAULT, matching the category this
        // code adds to its own outgoing intents.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registers the saver-result receiver and resets savingFileName to empty, so no stale name
        // can block the first save.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Registers the loader-result receiver and resets loadingFileName to empty for the same
        // reason.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Receives the outcomes of downloads that were forwarded to AudioCacheUpdater because they
        // belonged to a cache file that was not current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev863890.app957254.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev863890.app957254.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only brings the service up; SAVE_CACHE and LOAD_CACHE
     * fall back to currentFileName when no FILENAME extra is given; DOWNLOAD and DELETE forward
     * their extras to download() and deleteCached(). Every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev863890.app957254.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ixlerel.dev863890.app957254.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
            // Example: a SAVE_CACHE intent without FILENAME while currentFileName is "a" saves
            // "a". If both are empty, startSave returns at once and nothing happens.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, a save happens only if a status change came after the start of
            // the last confirmed save.
            if (intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.ONLY_IF_CHANGED", false)) {
                if (isChanged()) {
                    saveFile(fileName);
                }
            } else {
                saveFile(fileName);
            }
        } else if (action.equals("com.ixlerel.dev863890.app957254.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores an empty name and a name that is already being loaded.
            loadCache(fileName);
        } else if (action.equals("com.ixlerel.dev863890.app957254.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.ixlerel.dev863890.app957254.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is optional; when present it travels with the download
            // request and is fired when the download finishes.
            PendingIntent autoplayPI = intent.getParcelableExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayPI);
        } else if (action.equals("com.ixlerel.dev863890.app957254.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // If we get killed, after returning from here, it will not re-create service and its last Intent
        return START_NOT_STICKY;
    }

    /**
     * Each download raises the count, but all of them share one notification id, so a single
     * notification is shown and progress updates replace it in place.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current file only when a state change came after the start of the last confirmed
     * save. startSave ignores an empty currentFileName.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Saves unconditionally, without the isChanged test.
     */
    private void saveFile(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Three guards come first: an empty name, a null map, or a save of this name already running
     * all return without starting anything. The map is then published under the file name, because
     * the saver intent carries only that name.
     */
    private void startSave(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) return;
        if (map == null) return;
        // Only a repeat of the same name is dropped. A different name overwrites savingFileName,
        // and the first save's result is then ignored by the receiver because its name no longer
        // matches.
        if (fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Example: a change at t=100, a save starting at t=200, another change at t=250 and SAVED
        // at t=300 give lastSaveTime=200 and lastUpdateTime=250, so isChanged is still true.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and above and startService below
        // that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a normal (non-merge) load. The name is recorded first, so loader results for any
     * other name are ignored, and a matching pendingFileName is cleared so the same file is not
     * loaded again after the next save.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * An empty or null key is ignored, and a null value removes the entry instead of storing it.
     * ConcurrentHashMap does not accept null values, which is why removal is a separate path.
     */
    public static void putCacheMap(final String key, final AudioCacheMap value) {
        if (key == null || key.length() == 0) return;
        if (cacheMaps == null) {cacheMaps = new ConcurrentHashMap<>();}
        if (cacheMaps == null) return;
        if (value == null)
            cacheMaps.remove(key);
        else
            cacheMaps.put(key, value);
    }

    /**
     * Returns null for an empty key, for an empty or missing registry, and for a name that was
     * never registered.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key == null || key.length() == 0) return null;
        if (cacheMaps == null || cacheMaps.size() == 0) return null;
        return cacheMaps.get(key);
    }

    /**
     * Asks the loader to read another cache file in merge mode; the result comes back as LOADED
     * with MERGE_AND_DELETE and is handled by mergeCache. Unlike loadCache, it does not set
     * loadingFileName, so merge requests are not de-duplicated.
     */
    public final void loadMergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            {
                if (fileName.length() > 0) {
                    android.content.SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (sp != null) {
                        // A file whose merge load earlier reported FILE_NOT_FOUND is never
                        // requested again. fileName must not be null.
                        notfound = sp.getBoolean("notfound_"+fileName, false);
                    }
                }
            }
            if (!notfound) {
                // Merging the current file into itself is skipped here, and mergeCache refuses the
                // same case.
                if (fileName.equals(currentFileName)) return;
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Each of the three outcomes is accepted only for the name in savingFileName, then frees the
     * saver slot and starts any pending load. Only SAVED moves lastSaveTime, so after a cancel or
     * an error the cache still counts as changed and can be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                // Copies the save's start time rather than the current time, so changes made while
                // the save ran are not treated as saved.
                lastSaveTime = saveStartTime;
                broadcastSaved(fileName);
                savingFileName = "";
                // The pending load starts only after the save slot is freed, so a load of a file
                // does not run alongside its own save.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load, told apart by the MERGE_AND_DELETE extra. Merge results are not
     * checked against loadingFileName, because loadMergeAndDelete never sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;
                if (intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.MERGE_AND_DELETE", false)) { // only merge into cache if present
                    // If mergeCache returns false (the file is current, or no map is registered
                    // under its name), nothing is stamped or broadcast.
                    if (mergeCache(fileName)) {
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // The slot is freed first. A load for a file that is no longer current is then
                    // dropped, for example when the user switched files while it ran.
                    if (fileName.equals(loadingFileName)) loadingFileName = "";
                    if (!fileName.equals(currentFileName)) return;
                    // With merge set, switchCurrent merges the in-memory entries into the map the
                    // load registered under this name and makes that map current.
                    switchCurrent(fileName, true);
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastCancelled(fileName);
                loadingFileName = "";
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
                // A merge-mode error is dropped without marking the file, so a later
                // loadMergeAndDelete call for the same name tries again.
                if (intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles the outcomes of downloads forwarded to AudioCacheUpdater. On SAVED, autoplay and the
     * DOWNLOADED broadcast happen here, and FileDownloaderReceiver skips both for forwarded
     * downloads. Every outcome of a pending URL gives back its foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // KEY holds the source URI and PATH the local file path, as set when
            // FileDownloaderReceiver forwarded the download.
            if ("com.ixlerel.dev863890.app957254.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String localPath = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.PATH");
                {
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPI = intent.getParcelableExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT");
                        if (autoplayPI != null) {
                            try {
                                autoplayPI.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the URL is pending; only a pending URL
                // also lowers the foreground count.
                if (isPending(fromUri)) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                    broadcastDownloaded(fromUri, localPath);
                    // Example: two downloads running give a count of 2. The first finishing makes
                    // it 1 and the notification stays; the second makes it 0, which triggers
                    // saveIfChanged and removes the notification.
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, localPath);
                }
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results from the updater send no broadcast of their own; they
                // only release the foreground slot of a pending URL.
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev863890.app957254.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled the same way as the cancelled case: only a pending URL is removed and
                // releases its slot.
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Adopts the map the loader registered under fileName, folding the current entries into it.
     * That map then becomes current and is re-registered under currentFileName, and the source
     * file is deleted and marked not found. Its registry entry is dropped. Returns false, changing
     * nothing, for an empty name, the current file, or a name with no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return false;
        // Without this check the current map could be merged with itself and its own file deleted.
        if (fileName.equals(currentFileName)) return false;
        {
            AudioCacheMap map = getCacheMap(fileName);
            if (map == null) return false;
            if (map != null) {
                map.removalListener = removalListener;
                map.statusListener = internalStatusListener;
                if (map != cache && cache != null) {
                    // The current entries are merged into the loaded map before it replaces the
                    // cache field, so items from both files survive in one map.
                    map.merge(cache);
                }
                cache = map;
                // Registering the merged map under the current name means the next save of the
                // current file writes the merged contents. If currentFileName is empty,
                // putCacheMap ignores the call.
                putCacheMap(currentFileName, cache);
            }
        }
        {
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs asynchronously through FileDeleteTask.
            File file = getFileStreamPath(fileName);
            String absPath = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        // The result of deleting the merged file is not reported.
                    }
                }).execute(absPath);
            }
        }
        // The file is marked as not found even if its deletion fails or is still running, so it is
        // not merged a second time.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
        }
        return true;
    }

    /**
     * Stores a "notfound_<fileName>" flag in the "AudioCacheService" preferences. apply() writes
     * the flag asynchronously, but later reads in the same process already see it.
     */
    private static void markNotFound(Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            android.content.SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                android.content.SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes fileName current and sets currentFileName last, on both paths. The previous map is not
     * saved here; setCurrentFile saves it first when there was a current file.
     */
    private void switchCurrent(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        // No map is registered yet, so an empty one (with merge set, the in-memory one) becomes
        // current at once and a load is started. When that load reports LOADED, this method runs
        // again with merge set, and the map then registered absorbs the current entries.
        if (map == null) {
            if (!merge || cache == null) cache = new AudioCacheMap(defaultCacheSize(),
                    removalListener);
            cache.statusListener = internalStatusListener;
            putCacheMap(fileName, cache);

            loadCache(fileName);
        } else {
            // The listeners are reattached so that state changes and removals on the adopted map
            // reach this service.
            map.removalListener = removalListener;
            map.statusListener = internalStatusListener;

            if (merge) {
                if (cache != null && map != cache) {
                    map.merge(cache);
                }

            }

            // Without merge the in-memory entries are simply replaced by the registered map; they
            // remain only wherever the old map is still registered.
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * fileName must not be null, because length() is called on it directly. If a current file
     * exists, its cache is registered and saved under its own name before the switch. Otherwise
     * the in-memory entries are merged into the new file.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) return;

        // When cache is null (after onDestroy), the checks are skipped and the new file is made
        // current with a fresh map.
        if (cache != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, cache);
                // The old map is saved under its own name. Because the call that follows passes
                // merge as false, its entries are not copied into the new file.
                saveFile(currentFileName);
            } else {
                // No file was current yet, so entries gathered before any file was chosen are
                // carried over into the new one.
                switchCurrent(fileName, true);
                return;
            }
        }

        switchCurrent(fileName, false);
    }

    /**
     * The receivers are unregistered first, so no broadcast callback touches the cache while it is
     * being torn down. The final save must run before cache is set to null, because startSave
     * needs the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started here but completes later; the map stays reachable through the static
        // registry after this instance is gone.
        saveIfChanged();

        // The listeners are detached so that later state changes or removals on the
        // still-registered map no longer call into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }

        // After this, the item accessors below return their defaults, and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind instead of onBind when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind receives a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * This accessor and the ones that follow delegate to the current map and fall back to a
     * default when cache is null: "" for paths and names, false for tests, and CacheItem.empty()
     * for items.
     */
    public final String getCacheDirPath() { return cache != null ? cache.getCacheDir() : ""; }

    public final CacheItem getCacheItem(String key) { return cache != null ? cache.getItem(key) : CacheItem.empty(); }

    public final boolean hasItemFlag(String key) { return cache != null ? cache.hasItemFlag(key) : false; }

    public final boolean containsItem(String key) { return cache != null ? cache.contains(key) : false; }

    /**
     * The item setters do nothing when cache is null; when a map is present, any state change they
     * cause goes through internalStatusListener.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cache != null) cache.setFlag(key, value);
    }

    public final void setItemValue(String key, int value) {
        if (cache != null) cache.setValue(key, value);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) cache.setState(key, state);
    }

    public final void setItemStateValue(String key, int value, CacheItem.CacheState state) {
        if (cache != null) cache.setStateValue(key, value, state);
    }

    public final String getItemPath(String key) { return cache != null ? cache.getPath(key) : ""; }

    public final String getItemFileName(String key) { return cache != null ? cache.getFileName(key) : ""; }

    /**
     * Routes each downloader result by the cache file name that download() stamped on the request.
     * A result is applied to this map when that name is the current file, or when the item's flag
     * is set here; otherwise it is left alone or forwarded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current, then the user switched to "b".
            // Its result arrives with "a", so current is false; the map is updated only if the
            // item is flagged, and DOWNLOADED is forwarded to the updater for "a".
            final boolean current = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Items from another cache file that are not flagged here are ignored
                    // entirely, with no state change and no broadcast.
                    if (!current && !cache.hasItemFlag(fromUri)) {
                        return;
                    }
                    String localPath = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URL is a no-op if download() already added it, since pendingUrls
                    // is a Set. It lets the final result release the foreground slot.
                    addPending(fromUri);
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH", localPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (current || cache.hasItemFlag(fromUri)) {
                    String localPath = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH");
                    // Setting the flag here is what later lets results for this key be handled
                    // when they come from a cache file that is not current; deleteCached clears
                    // it.
                    cache.setFlag(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // A result forwarded below to AudioCacheUpdater (another cache file) gets
                    // autoplay and DOWNLOADED from AudioCacheUpdaterReceiver instead.
                    boolean forwarded = !current && cacheFileName != null && !cacheFileName.isEmpty();
                    {
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", false);
                        if (autoplay && !forwarded) {
                            PendingIntent autoplayPI = intent.getParcelableExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT");
                            if (autoplayPI != null) {
                                try {
                                    autoplayPI.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                    }
                    {
                        // hasPending must be read before the URL is removed below, or isPending
                        // would always be false at that point.
                        boolean hasPending = current || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        if (!forwarded) broadcastDownloaded(fromUri, localPath);
                        // Each finished download tracked here gives back one foreground slot. Only
                        // when the last one finishes does the service save and drop the
                        // notification.
                        if (hasPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                // Results for a cache file that is not current are always forwarded, even when the
                // branch above skipped them. The updater receives every original extra plus the
                // cache name, KEY and PATH, and needs all three to be non-empty.
                if (!current) {
                    String path = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH");
                    if (cacheFileName != null && !cacheFileName.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent i = new Intent("com.ixlerel.dev863890.app957254.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    i.putExtras(intent.getExtras());
                                }
                                i.putExtra("com.ixlerel.dev863890.app957254.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                i.putExtra("com.ixlerel.dev863890.app957254.extra.KEY", fromUri);
                                i.putExtra("com.ixlerel.dev863890.app957254.extra.PATH", path);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (current || cache.hasItemFlag(fromUri)) {
                    long downloadedBytes = intent.getLongExtra("com.ixlerel.dev863890.app957254.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev863890.app957254.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    {
                        // Only the last path segment is shown. Example: "/x/audio/abc.mp3" gives
                        // "abc.mp3"; if there is no '/', a '\\' is tried, and a path with neither
                        // separator is shown whole.
                        String path = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH");
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            fileName = pos < 0 ? path : path.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    // Notifying with the foreground notification's id updates that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // The CANCELLED state is written only for current or flagged items, but the
                // foreground slot is released for any current or pending URL.
                if (current || cache.hasItemFlag(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
                    if (current || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            } else if ("com.ixlerel.dev863890.app957254.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // The downloader's error text, when present, is sent in the FILE extra; otherwise
                // broadcastError sends an empty FILE. The foreground slot is released below in the
                // same way as for a cancel.
                if (current || cache.hasItemFlag(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.ixlerel.dev863890.app957254.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
                    if (current || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /**
     * Each receiver field is null while it is not registered; onCreate and onDestroy test these
     * fields to register and unregister each receiver only once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Package-visible and set in onCreate; every broadcast helper below uses it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * Each broadcast helper sends one in-process intent with CATEGORY_DEFAULT and an AudioCache
     * action, plus the extras that action's listeners read.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String downloadUrl, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file for a URL already exists, in place of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(String downloadUrl, String localPath) {
        {
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", downloadUrl);
            intent.putExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH", localPath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String absPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH", absPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure carries an empty FILE extra, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the key goes in FILE and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev863890.app957254.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * URLs whose download is running and holding a foreground slot. The set is null rather than
     * empty when nothing is pending; addPending recreates it on demand.
     */
    private Set<String> pendingUrls;

    /**
     * Lazily creates the set on first use; adding a URL that is already present leaves the set
     * unchanged.
     */
    private void addPending(String url) {
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Treats a null set or a null URL as not pending rather than failing.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null ? pendingUrls.contains(url) : false;
    }

    private boolean isChanged() {
        // Every status change stamps lastUpdateTime, and every confirmed save stamps lastSaveTime
        // with the time it started. So the cache counts as changed exactly when a change came
        // after the start of the last successful save.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Shorthand that downloads without overwrite and without autoplay, returning download()'s
     * result.
     */
    public final boolean requestDownload(String url) {
        return download(url, false, false, null);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once on first use and then reused. Callers change the same builder before build(), so
     * a field set by one caller stays set for the next build unless it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached, or its download was started.
     * Returns false when cache is null, the URL is empty, or caching is disabled.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayPI) {

        // A repeat request for a URL already being downloaded is reported as success without
        // starting anything.
        if (isPending(url)) return true;

        if (cache != null && url != null && url.length() > 0) {

            // Without overwrite, an item whose file still exists is only set to READY and reported
            // as already in cache.
            if (!overwrite) {
                if (cache.contains(url)) {
                    String path = cache.getPath(url);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setState(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
            }

            // Caching being disabled is checked only after the in-cache test, so items already
            // cached are still reported while it is off.
            if (!CachePrefs.isCacheEnabled()) {
                return false;
            }

            if (true) {
                {
                    // The service enters the foreground before the downloader starts, with empty
                    // text that progress updates later fill in.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    startForegroundNotification(notification);
                }
                cache.setState(url, CacheItem.CacheState.QUEUED);

                // The cache directory is created if it is missing; the path is then generated and
                // stored on the item before the intent reads it back.
                new File(cache.getCacheDir()).mkdirs();
                String path = cache.createPath(url);
                cache.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", url);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so FileDownloaderReceiver can
                // tell whether the result belongs to the current file.
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPI != null) {
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.AUTOPLAY_INTENT", autoplayPI);
                }
                {
                    intent.putExtra("com.ixlerel.dev863890.app957254.extra.OVERWRITE", false);
                    java.util.ArrayList<String> unacceptables = new java.util.ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.ixlerel.dev863890.app957254.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptables);
                }
                startService(intent);
                // Marking the URL pending ties the download's final result to the foreground slot
                // taken just above.
                addPending(url);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The item's state changes
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getState(url);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                // The cancel request names the URL and the current cache file, mirroring the
                // fields of the original download request.
                Intent intent = new Intent("com.ixlerel.dev863890.app957254.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.FROM_URI", url);
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev863890.app957254.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when cache is null, the URI is empty, caching is disabled, or the item is
     * absent. Otherwise it returns true at once, and a real deletion finishes later.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePrefs.isCacheEnabled()) {
                return false;
            }
            if (!cache.contains(fromUri)) return false;
            final String path = cache.getPath(fromUri);
            // An item with an empty path is still reported as deleted, without any change.
            if (path != null && path.length() > 0) {
                // If the file is already gone, the flag is cleared and the state reset to READY
                // immediately, and no DELETED broadcast is sent.
                if (!new File(path).exists()) {
                    cache.setFlag(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    return true;
                }
                // The delete runs asynchronously, and DELETED or an error message is broadcast
                // from the callback when it completes.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        // The callback runs after the delete completes and updates whatever cache
                        // is current at that time, if the service is not destroyed by then.
                        if (result) {
                            if (cache != null) {
                                cache.setFlag(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            return true;
        }
        return false;
    }

}
