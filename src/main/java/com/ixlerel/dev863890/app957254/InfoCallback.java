package com.ixlerel.dev863890.app957254;

/**
 * Told on the main thread what AssetInfoFetcher or RemoteInfoFetcher read.
 */
interface InfoCallback {
    /** @param info the file's tags, or null when they could not be read */
    void onInfoLoaded(TrackInfo info);
}
