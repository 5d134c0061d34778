/*
 * Applies a finished track-info fetch to its player. The item's title and description, plus the
 * fetched artist, album and year, are written into the owner's fields before dialog 2 opens.
 */
package com.ixlerel.dev863890.app957254;

final class Audioplayer_1606725957_a583dfc5c8_TrackInfoListener implements InfoCallback {

	final Audioplayer_1606725957_a583dfc5c8 owner;

	final AudioItem item;

	Audioplayer_1606725957_a583dfc5c8_TrackInfoListener(final Audioplayer_1606725957_a583dfc5c8 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		// The fetch is done. Every field is refilled, so nothing left over from a previous track
		// is shown.
		this.owner.clearTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo is accepted and gives empty strings for the three fetched fields.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		// The pending track is cleared after every field is set, just before the dialog opens.
		this.owner.clearPendingTrack();
		this.owner.showDialog(2);
	}

}
