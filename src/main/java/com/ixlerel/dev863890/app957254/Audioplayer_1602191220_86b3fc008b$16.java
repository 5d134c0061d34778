package com.ixlerel.dev863890.app957254;

/**
 * Listener for the stream information lookup of a track.
 * 
 * @see com.ixlerel.dev863890.app957254.StreamInfoFetcher
 */
final class Audioplayer_1602191220_86b3fc008b$16 implements StreamInfoFetcher.LookupListener {
    final Audioplayer_1602191220_86b3fc008b this$0;
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b$16(Audioplayer_1602191220_86b3fc008b paramAudioplayer_1602191220_86b3fc008b, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1602191220_86b3fc008b;
        item = paramAudioItem;
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other failures change
        // nothing.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this$0.showTrackInfo(item, info);
    }
}
