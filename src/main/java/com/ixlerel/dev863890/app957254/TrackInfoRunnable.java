/*
 * Fills the owning activity's track-info fields from the audio item alone, with artist, album,
 * year and shoutcast blank, clears the pending task and item, and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev863890.app957254;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1602277927_6e644bdcf4 owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1602277927_6e644bdcf4 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
