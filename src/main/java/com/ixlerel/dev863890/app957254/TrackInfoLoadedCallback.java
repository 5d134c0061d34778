/*
 * Callback that, once track info arrives, fills the owner activity's trackInfo fields from the
 * item and the result, then replaces the progress dialog with the SHOW_TRACK_INFO dialog.
 */
package com.ixlerel.dev863890.app957254;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audioplayer_1602190324_44705ea89e owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1602190324_44705ea89e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer_1602190324_44705ea89e.PROGRESS_DIALOG);
        owner.pendingLoadTask = null;
        // The title and description always come from the item, not from the looked-up info.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown item starts at scroll position 0.
        owner.trackInfoScrollY = 0;
        // Set after the scroll reset, before the pending item is cleared and the dialog opens.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audioplayer_1602190324_44705ea89e.SHOW_TRACK_INFO);
    }
}
