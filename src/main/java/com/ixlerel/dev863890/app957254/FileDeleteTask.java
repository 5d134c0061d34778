/*
 * Deletes the given paths on a background thread, then passes one combined result to the callback
 * on the UI thread.
 */
package com.ixlerel.dev863890.app957254;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then reports on the UI thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failure, so every path is tried. The result is
            // true only if all were deleted, and it is also true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
