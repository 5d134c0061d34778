/*
 * Receives the loaded info for one AudioItem, closes the metadata progress dialog and fills the
 * outer activity's track-info fields, then shows the track-info dialog. Artist, album and year
 * come from the info, or are blanked when it is null. Title and description always come from the
 * item, and the Shoutcast field is cleared.
 */
package com.ixlerel.dev863890.app957254;

final class InfoLoadedCallback implements InfoCallback {
	final Audioplayer_1602190002_981123889a outer;
	final AudioItem audioItem;
	
	InfoLoadedCallback(final Audioplayer_1602190002_981123889a outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(Audioplayer_1602190002_981123889a.DIALOG_METADATA);
		outer.metadataTask = null;
		outer.trackInfoTitle = audioItem.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(Audioplayer_1602190002_981123889a.DIALOG_TRACK_INFO);
	}
}
