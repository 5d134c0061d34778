/*
 * Records one finished download on the worker thread. It finds the map for the named cache file,
 * marks the key as downloaded with its file, and writes the file back. Callers learn the outcome
 * from the broadcast, which echoes their own extras.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one (its registered map, else the file itself), and saves that file. Broadcasts
 * SAVED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped without a broadcast.
        if (!"com.ixlerel.dev863890.app957254.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.PATH");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its readers see the download at once;
            // otherwise the file itself is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(file);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map is started, so the first download creates the
                    // file. A file that cannot be read ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setState comes last, so a status listener sees DOWNLOADED only after the file name
            // and flag are set.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is saved even when the map is registered, which keeps the file in step with
            // memory.
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
