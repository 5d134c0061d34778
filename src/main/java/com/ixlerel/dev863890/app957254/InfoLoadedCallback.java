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
		outer.removeDialog(3);
		Audioplayer_1602190002_981123889a.access$4500(outer);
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

		Audioplayer_1602190002_981123889a.access$4300(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1602190002_981123889a.access$4700(outer);
		outer.showDialog(2);
	}
}
