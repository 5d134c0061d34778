/*
 * Reports a failed track-info fetch for its player by removing dialog 3 and showing a long toast;
 * none of the player's info fields change.
 */
package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

final class Audioplayer_1606725957_a583dfc5c8_FailureRunnable implements Runnable {

	final Audioplayer_1606725957_a583dfc5c8 owner;

	Audioplayer_1606725957_a583dfc5c8_FailureRunnable(final Audioplayer_1606725957_a583dfc5c8 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen behind the message.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
