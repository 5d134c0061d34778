/*
 * Runs a MediaMetadataRetriever on a URL and hands the resulting TrackInfo, or null on failure, to
 * its InfoCallback.
 */
package com.ixlerel.dev863890.app957254;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL.
 */
final class RemoteInfoFetcher extends LoadTask<String, TrackInfo> {
    private final InfoCallback callback;

    RemoteInfoFetcher(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; the empty header map picks the network form of
            // setDataSource.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, after TrackInfo has read its tags.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
