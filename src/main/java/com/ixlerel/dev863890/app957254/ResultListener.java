package com.ixlerel.dev863890.app957254;

final class ResultListener implements StreamInfoFetcher.LookupListener {
	final Audioplayer_1602190002_981123889a outer;
	final AudioItem audioItem;
	
	ResultListener(final Audioplayer_1602190002_981123889a outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		outer.onTrackInfoLoaded(audioItem, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only error codes -3 and -1 keep the stream's url on outer, so it is not looked up again; other codes are ignored.
		if (code == -3 || code == -1) {
			outer.streamWithoutStatus = url;
		}
	}
}
