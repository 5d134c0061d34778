package com.ixlerel.dev863890.app957254;

/**
 * Shows track info from the item alone, clearing every field the item does not supply.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1602191545_d3e4adbd63 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1602191545_d3e4adbd63 activity,
            AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audioplayer_1602191545_d3e4adbd63.hideTrackInfoProgress(owner);
        // Runs before showingTrackInfo is set, so the refresh still sees the earlier value.
        Audioplayer_1602191545_d3e4adbd63.refreshTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1602191545_d3e4adbd63.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
