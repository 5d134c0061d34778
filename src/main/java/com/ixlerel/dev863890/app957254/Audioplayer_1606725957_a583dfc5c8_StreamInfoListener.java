/*
 * Forwards a stream lookup outcome for one item to its player: a result goes to onTrackInfoLoaded
 * with the captured item, and an error may record the stream url.
 */
package com.ixlerel.dev863890.app957254;

final class Audioplayer_1606725957_a583dfc5c8_StreamInfoListener implements StreamInfoFetcher.LookupListener {

	final Audioplayer_1606725957_a583dfc5c8 owner;

	final AudioItem item;

	Audioplayer_1606725957_a583dfc5c8_StreamInfoListener(final Audioplayer_1606725957_a583dfc5c8 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.owner.onTrackInfoLoaded(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url. Any other error is dropped without changing
		// anything.
		if (code == -3 || code == -1) {
			this.owner.streamWithoutStatus = url;
		}
	}

}
