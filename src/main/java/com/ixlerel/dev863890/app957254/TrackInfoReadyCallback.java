/*
 * Receives loaded track info for one audio item, closes the progress dialog, clears the activity's
 * loader, copies the item's title and description and the info's tags into the activity's
 * trackInfo fields, then opens the track-info dialog.
 */
package com.ixlerel.dev863890.app957254;

final class TrackInfoReadyCallback implements InfoCallback {
    final Audioplayer_1602191545_d3e4adbd63 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audioplayer_1602191545_d3e4adbd63 activity,
            AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer_1602191545_d3e4adbd63.DIALOG_PROGRESS);
        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path has no stream status, so the shoutcast field is blanked, and the dialog starts
        // scrolled to the top.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared after showingTrackInfo is set: no lookup is pending any more.
        owner.trackInfoItem = null;
        owner.showDialog(Audioplayer_1602191545_d3e4adbd63.DIALOG_TRACK_INFO);
    }
}
