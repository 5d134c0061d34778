package com.ixlerel.dev863890.app957254;

final class Audioplayer_1606725957_a583dfc5c8$17 implements InfoCallback {

	final Audioplayer_1606725957_a583dfc5c8 this$0;

	final AudioItem paramAudioItem;

	Audioplayer_1606725957_a583dfc5c8$17(final Audioplayer_1606725957_a583dfc5c8 this$0, final AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.paramAudioItem = paramAudioItem;
	}

	@Override
	public final void onInfoLoaded(com.ixlerel.dev863890.app957254.TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		// The fetch is done. Every field is refilled, so nothing left over from a previous track
		// is shown.
		this.this$0.clearTrackInfoTask();
		this.this$0.trackInfoTitle = this.paramAudioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.paramAudioItem.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearPendingTrack();
		this.this$0.showDialog(2);
	}

}
