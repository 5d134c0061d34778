package com.ixlerel.dev863890.app957254;

/**
 * Forwards the results of a stream info lookup to the owning activity for one audio item.
 */
final class ShoutcastLookupListener implements StreamInfoFetcher.LookupListener {
    final Audioplayer_1602191545_d3e4adbd63 owner;
    final AudioItem item;

    ShoutcastLookupListener(Audioplayer_1602191545_d3e4adbd63 activity,
            AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int code) {
        // Only codes -3 and -1 (no status page) keep the stream's url; other codes are ignored.
        if (code == -3 || code == -1)
            owner.streamWithoutStatus = url;
    }
}
