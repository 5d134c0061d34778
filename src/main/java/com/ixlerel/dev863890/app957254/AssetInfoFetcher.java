/*
 * Background task that reads the tags of the first asset descriptor's byte range with a
 * MediaMetadataRetriever and builds a TrackInfo from them. onPostExecute passes the result to the
 * callback, or null when the retriever fails.
 */
package com.ixlerel.dev863890.app957254;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes.
 */
final class AssetInfoFetcher extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoFetcher(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's slice, because an asset descriptor can
            // cover more of the package file than this one entry.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read yields null, so the callback receives no info.
            return null;
        } finally {
            // Release and close run on both outcomes; a failure to close is only printed.
            try {
                retriever.release();
                files[0].close();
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
