package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

final class Audioplayer_1606725957_a583dfc5c8$19 implements Runnable {

	final Audioplayer_1606725957_a583dfc5c8 this$0;

	Audioplayer_1606725957_a583dfc5c8$19(final Audioplayer_1606725957_a583dfc5c8 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen behind the message.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
