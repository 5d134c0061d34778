/*
 * Writes one registered cache map to its file on the worker thread, in the foreground.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered as AudioCacheService.getCacheMap(FILENAME) to the file FILENAME and
 * broadcasts SAVED, CANCELLED (no map is registered under that name) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
        // The registered map is read here rather than passed in, so the latest in-memory state
        // under that name is what gets written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.save(getFileStreamPath(fileName));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Only FILENAME goes back, while the loader and updater return all of the request's
        // extras.
        broadcast(result, new Intent().putExtra("com.ixlerel.dev863890.app957254.extra.FILENAME", fileName));
    }
}
