/*
 * Loads one cache file on the worker thread and makes its map available to the rest of the app
 * through AudioCacheService.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 * Every broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev863890.app957254.extra.FILENAME");
        String result;
        try {
            // getFileStreamPath resolves the name inside the app's private files directory.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request intent is the extras source, so every extra the caller sent comes back with
        // the result.
        broadcast(result, intent);
    }
}
