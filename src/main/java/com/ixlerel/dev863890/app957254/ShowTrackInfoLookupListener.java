package com.ixlerel.dev863890.app957254;

final class ShowTrackInfoLookupListener implements StreamInfoFetcher.LookupListener {
    final Audioplayer_1602190324_44705ea89e owner;
    final AudioItem item;

    ShowTrackInfoLookupListener(Audioplayer_1602190324_44705ea89e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 (the stream has no status page) keep its url; every other error is ignored.
        if (code == -3 || code == -1) {
            owner.streamWithoutStatus = url;
        }
    }
}
