/*
 * Does the same steps as InfoLoadedCallback but takes no info object. It closes the metadata
 * dialog and clears metadataTask and pendingTrackItem. It blanks the artist, album, year and
 * Shoutcast fields, then opens the track-info dialog at scroll offset 0.
 */
package com.ixlerel.dev863890.app957254;

// Shows the track info dialog with only the item's own
// title and description.
final class InfoLoadedTask implements Runnable {
	final Audioplayer_1602190002_981123889a outer;
	final AudioItem audioItem;
	
	InfoLoadedTask(final Audioplayer_1602190002_981123889a outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1602190002_981123889a.DIALOG_METADATA);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1602190002_981123889a.DIALOG_TRACK_INFO);
	}
}
