package com.ixlerel.dev863890.app957254;

/**
 * Hands a lookup result for one AudioItem back to the owning activity.
 */
final class TrackLookupListener implements StreamInfoFetcher.LookupListener {
    final Audioplayer_1602277927_6e644bdcf4 owner;
    final AudioItem item;

    TrackLookupListener(Audioplayer_1602277927_6e644bdcf4 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.owner.applyTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 (no status page) keep the stream's url; every other error code is ignored.
        if ((code == -3) || (code == -1)) {
            this.owner.streamWithoutStatus = url;
        }
    }
}
