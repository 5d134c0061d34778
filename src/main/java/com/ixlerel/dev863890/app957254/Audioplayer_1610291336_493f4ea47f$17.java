package com.ixlerel.dev863890.app957254;

final class Audioplayer_1610291336_493f4ea47f$17 implements InfoCallback {

    Audioplayer_1610291336_493f4ea47f$17(Audioplayer_1610291336_493f4ea47f audioplayer_1610291336_493f4ea47f, AudioItem audioitem) {
        this$0 = audioplayer_1610291336_493f4ea47f;
        val$a = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.infoItemTitle = val$a.title;
        // A null result blanks the fields, so the dialog does not show values left from a previous
        // item.
        if (trackinfo != null) {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // The comment is always cleared, because TrackInfo supplies none.
        this$0.infoComment = "";
        this$0.infoItemUrl = val$a.uri;
        this$0.resetTrackInfoScroll();
        this$0.infoDialogShown = true;
        this$0.clearPendingTrack();
        // The fields must be set before this call because the dialog is built from them.
        this$0.showDialog(2);
    }

    final AudioItem val$a;
    final Audioplayer_1610291336_493f4ea47f this$0;
}
