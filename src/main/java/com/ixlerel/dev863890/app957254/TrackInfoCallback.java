/*
 * Fills the owning activity's track-info fields for one audio item when a lookup finishes, clears
 * its pending task and item, and swaps dialog 3 for dialog 2 to show the result. Title and
 * description always come from the item; artist, album and year come from the lookup result, or
 * are blank when it is null.
 */
package com.ixlerel.dev863890.app957254;

final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1602277927_6e644bdcf4 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1602277927_6e644bdcf4 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, so the dialog never shows data left from
        // an earlier stream.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
