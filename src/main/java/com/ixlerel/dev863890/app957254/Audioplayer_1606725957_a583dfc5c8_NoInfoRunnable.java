/*
 * Opens dialog 2 for an item without fetched details. It removes dialog 3, clears the info task
 * and pending track, and sets the owner's fields from the item's title and description with the
 * rest blank. It then marks the info as showing before the dialog opens.
 */
package com.ixlerel.dev863890.app957254;

final class Audioplayer_1606725957_a583dfc5c8_NoInfoRunnable implements Runnable {

	final Audioplayer_1606725957_a583dfc5c8 owner;

	final AudioItem item;

	Audioplayer_1606725957_a583dfc5c8_NoInfoRunnable(final Audioplayer_1606725957_a583dfc5c8 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fallback as the info callback, but with no track details. The pending track is
		// cleared here before the fields are set.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoTask();
		this.owner.clearPendingTrack();
		this.owner.trackInfoTitle = this.item.title;
		// Only the item's own title and description are shown.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
