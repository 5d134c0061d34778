package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

/**
 * Runnable invoked when track information cannot be fetched.
 * Makes a Toast
 */
final class Audioplayer_1602191220_86b3fc008b$19 implements Runnable {
    final Audioplayer_1602191220_86b3fc008b this$0;

    Audioplayer_1602191220_86b3fc008b$19(Audioplayer_1602191220_86b3fc008b paramAudioplayer_1602191220_86b3fc008b) {
	this$0 = paramAudioplayer_1602191220_86b3fc008b;
    }

    @Override
    public final void run() {
	// Dialog 3 is removed first, as in the other paths, then a long toast reports the failure.
	this$0.removeDialog(3);
	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
