package com.ixlerel.dev863890.app957254;

/**
 * Callback invoked when track information has been fetched.
 * Fills in the track details and shows the track dialog.
 */
final class Audioplayer_1602191220_86b3fc008b$17 implements InfoCallback {
    final Audioplayer_1602191220_86b3fc008b this$0;
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b$17(Audioplayer_1602191220_86b3fc008b paramAudioplayer_1602191220_86b3fc008b, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1602191220_86b3fc008b;
        item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackTitle = item.title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared on this path.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrack();
        this$0.showDialog(2);
    }
}
