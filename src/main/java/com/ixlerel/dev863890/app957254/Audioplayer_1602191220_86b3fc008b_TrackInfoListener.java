/*
 * Applies a finished track-info fetch to the owning player. After closing the progress dialog and
 * clearing the info task, it copies the item's title and description and the fetched artist, album
 * and year into the owner's fields. It then marks the info as showing, clears the pending track
 * and opens the track-info dialog.
 */
package com.ixlerel.dev863890.app957254;

/**
 * Callback invoked when track information has been fetched.
 * Fills in the track details and shows the track dialog.
 */
final class Audioplayer_1602191220_86b3fc008b_TrackInfoListener implements InfoCallback {
    final Audioplayer_1602191220_86b3fc008b owner;
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b_TrackInfoListener(Audioplayer_1602191220_86b3fc008b player, AudioItem item) {
        owner = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // The progress dialog is removed before the details are filled in and the track info
        // dialog is shown.
        owner.removeDialog(Audioplayer_1602191220_86b3fc008b.DIALOG_PROGRESS);
        owner.clearTrackInfoTask();
        owner.trackTitle = item.title;
        // A null info is handled here rather than passed on; each of the three fetched fields
        // becomes an empty string.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared on this path.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        owner.showDialog(Audioplayer_1602191220_86b3fc008b.DIALOG_TRACK_INFO);
    }
}
