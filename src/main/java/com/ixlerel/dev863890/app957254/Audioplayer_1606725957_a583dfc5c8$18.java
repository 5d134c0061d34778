package com.ixlerel.dev863890.app957254;

final class Audioplayer_1606725957_a583dfc5c8$18 implements Runnable {

	final Audioplayer_1606725957_a583dfc5c8 this$0;

	final AudioItem paramAudioItem;

	Audioplayer_1606725957_a583dfc5c8$18(final Audioplayer_1606725957_a583dfc5c8 this$0, final AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.paramAudioItem = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same fallback as the info callback, but with no track details. The pending track is
		// cleared here before the fields are set.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.clearPendingTrack();
		this.this$0.trackInfoTitle = this.paramAudioItem.title;
		// Only the item's own title and description are shown.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.paramAudioItem.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
