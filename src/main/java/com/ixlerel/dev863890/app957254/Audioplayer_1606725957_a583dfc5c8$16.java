package com.ixlerel.dev863890.app957254;

final class Audioplayer_1606725957_a583dfc5c8$16 implements StreamInfoFetcher.LookupListener {

	final Audioplayer_1606725957_a583dfc5c8 this$0;

	final AudioItem paramAudioItem;

	Audioplayer_1606725957_a583dfc5c8$16(final Audioplayer_1606725957_a583dfc5c8 this$0, final AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.paramAudioItem = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo dr) {
		this.this$0.onTrackInfoLoaded(this.paramAudioItem, dr);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message. Any other error is dropped without changing
		// anything.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = message;
		}
	}

}
