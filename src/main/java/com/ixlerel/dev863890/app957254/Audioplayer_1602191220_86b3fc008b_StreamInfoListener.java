package com.ixlerel.dev863890.app957254;

/**
 * Listener for the stream information lookup of a track.
 * 
 * @see com.ixlerel.dev863890.app957254.StreamInfoFetcher
 */
final class Audioplayer_1602191220_86b3fc008b_StreamInfoListener implements StreamInfoFetcher.LookupListener {
    final Audioplayer_1602191220_86b3fc008b owner;
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b_StreamInfoListener(Audioplayer_1602191220_86b3fc008b player, AudioItem item) {
        owner = player;
        this.item = item;
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other failures change
        // nothing.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }
}
