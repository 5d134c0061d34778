package com.ixlerel.dev863890.app957254;

final class Audioplayer_1610291336_493f4ea47f$18 implements Runnable {

    Audioplayer_1610291336_493f4ea47f$18(Audioplayer_1610291336_493f4ea47f audioplayer_1610291336_493f4ea47f, AudioItem audioitem) {
        this$0 = audioplayer_1610291336_493f4ea47f;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // This does the same as the track-info callback when no info is available. Only the item
        // title and URL are filled in.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearPendingTrack();
        this$0.infoItemTitle = val$a.title;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoItemUrl = val$a.uri;
        this$0.resetTrackInfoScroll();
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }

    final AudioItem val$a;
    final Audioplayer_1610291336_493f4ea47f this$0;
}
