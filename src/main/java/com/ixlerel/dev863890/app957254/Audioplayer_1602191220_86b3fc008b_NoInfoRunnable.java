/*
 * Shows the track-info dialog for an item that has no fetched details. It closes the progress
 * dialog and clears the info task and pending track. It then fills the owner's fields from the
 * item alone, with artist, album, year and shoutcast blank, and opens the dialog.
 */
package com.ixlerel.dev863890.app957254;

/**
 * Runnable that shows the track dialog without extra track details.
 */
final class Audioplayer_1602191220_86b3fc008b_NoInfoRunnable implements Runnable {
    final Audioplayer_1602191220_86b3fc008b owner;
    /**
     * Supplies only the title and description written into the owner.
     */
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b_NoInfoRunnable(Audioplayer_1602191220_86b3fc008b player, AudioItem item) {
        owner = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Sets the same fields as the callback does for null info, but clearPendingTrack runs
        // before they are set, not after.
        owner.removeDialog(Audioplayer_1602191220_86b3fc008b.DIALOG_PROGRESS);
        owner.clearTrackInfoTask();
        owner.clearPendingTrack();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1602191220_86b3fc008b.DIALOG_TRACK_INFO);
    }
}
