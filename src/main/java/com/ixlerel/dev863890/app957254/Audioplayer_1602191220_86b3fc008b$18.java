package com.ixlerel.dev863890.app957254;

/**
 * Runnable that shows the track dialog without extra track details.
 */
final class Audioplayer_1602191220_86b3fc008b$18 implements Runnable {
    final Audioplayer_1602191220_86b3fc008b this$0;
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b$18(Audioplayer_1602191220_86b3fc008b paramAudioplayer_1602191220_86b3fc008b, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1602191220_86b3fc008b;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Sets the same fields as the callback does for null info, but clearPendingTrack runs
        // before they are set, not after.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearPendingTrack();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
