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
    public void onError(String s, int i) {
        // Only codes -3 and -1 keep the error text; other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
