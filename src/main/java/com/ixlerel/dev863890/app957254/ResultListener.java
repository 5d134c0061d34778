package com.ixlerel.dev863890.app957254;

final class ResultListener implements LookupListener {
	final Audioplayer_1602190002_981123889a outer;
	final AudioItem audioItem;
	
	ResultListener(final Audioplayer_1602190002_981123889a outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audioplayer_1602190002_981123889a.access$2900(outer, audioItem, result);
	}

	@Override
	public final void onLookupError(final String badHtml, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on outer; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = badHtml;
		}
	}
}
