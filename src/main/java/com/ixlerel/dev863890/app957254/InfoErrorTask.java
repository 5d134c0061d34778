package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that
 * information about a track could not be got.
 */
final class InfoErrorTask implements Runnable {
	final Audioplayer_1602190002_981123889a outer;
	
	InfoErrorTask(final Audioplayer_1602190002_981123889a outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; the track info fields and showingTrackInfo stay unchanged.
		outer.removeDialog(Audioplayer_1602190002_981123889a.DIALOG_METADATA);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
