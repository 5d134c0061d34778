/*
 * Per-file cache index that maps each URL to a CacheItem holding its file name, cached flag, state
 * and an int value. The items sit in an access-ordered LinkedHashMap, so the eldest entry is
 * always the least recently used. Readers and writers synchronize on the map, and setState calls
 * statusListener outside the lock. save writes the entries in iteration order through AtomicFile,
 * and load puts them back in that order, so recency survives a round trip.
 */
package com.ixlerel.dev863890.app957254;

import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. It holds at most maxSize items: adding one more
 * drops the least recently used item and deletes that item's downloaded file.
 */
public class AudioCacheMap {

    /**
     * removed is File.delete's result, so false means the file is still there.
     */
    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean removed);
    }

    /**
     * With maxSize 0, any added item evicts itself at once, so this map stays empty and setters on
     * it change only an item that is dropped.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Directory of the downloaded files; set by AudioCacheService.onCreate. */
    static String cacheDir = "";

    public StatusListener statusListener;
    public FileRemovalListener removalListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileRemovalListener removalListener) {
        this.removalListener = removalListener;
        // With accessOrder true, get and put move a key to the end. Iteration then runs from least
        // to most recently used, and removeEldestEntry sees the least recent entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With maxSize 3, the fourth distinct URL evicts the one
                // used longest ago.
                if (size() <= maxSize) return false;
                File file = new File(cacheDir, eldest.getValue().fileName);
                // Items with no file name, or whose file is already gone, are dropped without
                // telling the listener.
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean removed = file.delete();
                    FileRemovalListener listener = AudioCacheMap.this.removalListener;
                    if (listener != null) listener.onFileRemoved(eldest.getKey(), file.getPath(), removed);
                }
                // The entry leaves the map even when deleting its file fails.
                return true;
            }
        };
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /** A copy of the URL's item, or an empty item when the URL has none. */
    public synchronized CacheItem getItem(String key) {
        // Returning a copy keeps the stored item from being changed outside the lock; the lookup
        // also marks the URL as recently used.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItemFlag(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so it leaves the eviction order unchanged.
        return items.containsKey(key);
    }

    public synchronized void setFlag(String key, boolean value) {
        // item() creates the entry when it is missing, which counts as an add and can evict the
        // least recent item.
        item(key).cached = value;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    /**
     * The compare and swap happen under the lock, but the listener runs after the lock is
     * released, so it may call back into this map. It fires only when the state really changes.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.state;
            item.state = state;
        }
        if (old != state && statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public void setStateValue(String key, int value, CacheItem.CacheState state) {
        // These are two separately locked steps, so another thread can see the new value with the
        // old state in between.
        setValue(key, value);
        setState(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Absolute path of the URL's downloaded file, "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Only the bare name is stored, so the full path is rebuilt against the current cacheDir.
        return item != null && item.fileName.length() > 0 ? new File(cacheDir, item.fileName).getPath() : "";
    }

    /** The URL's file name as stored, relative to the cache directory. */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** A path in the cache directory for the URL: its file name prefixed with the URL's hash. */
    public String createPath(String url) {
        // The hash prefix keeps URLs apart when they end in the same file name: two URLs ending in
        // /intro.mp3 get different hex prefixes.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(cacheDir, name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept; getPath rebuilds the path under cacheDir, so a file
        // elsewhere is not found there.
        item(key).fileName = new File(path).getName();
    }

    /**
     * Takes in the other map's items, which are the newer ones. An item of the other map that has
     * no file keeps this map's file and cached flag.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // The other map is copied under its own lock before this map is locked, so the two locks
        // are never held together.
        synchronized (other) {
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                // Each entry is copied, so the two maps never share a CacheItem.
                CacheItem item = entry.getValue().copy();
                CacheItem older = items.get(entry.getKey());
                // Example: other has URL A with no file and state X, and this map has A with file
                // f cached. The result keeps f and the cached flag but takes X and the value from
                // other.
                if (older != null && item.fileName.length() == 0) {
                    item.fileName = older.fileName;
                    item.cached = older.cached;
                }
                // put marks the key as most recently used and may evict this map's least recent
                // entries once the count passes maxSize. Entries missing from other stay.
                items.put(entry.getKey(), item);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the items, least recently used first, to the file. */
    synchronized void save(File file) throws IOException {
        // AtomicFile keeps a backup while writing, so failWrite restores the previous contents.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            // Layout: the item count, then for each item its URL, cached flag, file name, state
            // name and value. load must read them in this same order. writeUTF throws for strings
            // over 65535 encoded bytes, which ends in failWrite.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeInt(item.value);
            }
            // The buffered bytes must reach the stream before finishWrite syncs and closes it.
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file, and
     * IOException when it cannot be read.
     */
    static AudioCacheMap load(File file) throws IOException {
        // A loaded map gets the service's default size, not the size of the map that saved it. If
        // the file holds more items than that, the oldest are evicted while loading and their
        // files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // openRead throws FileNotFoundException when neither the file nor its backup exists.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
        try {
            // A count of zero or less yields an empty map. A truncated file throws EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown state name becomes an IOException, so callers treat it as a read
                    // error.
                    throw new IOException("Bad cache state in " + file, e);
                }
                item.value = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
