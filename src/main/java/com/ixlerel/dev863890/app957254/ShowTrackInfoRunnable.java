package com.ixlerel.dev863890.app957254;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1602190324_44705ea89e owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1602190324_44705ea89e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no lookup result exists: the extra fields are cleared and only title and
        // description are shown.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Here the refresh runs before the fields are filled and before showingTrackInfo is set.
        owner.refreshTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
