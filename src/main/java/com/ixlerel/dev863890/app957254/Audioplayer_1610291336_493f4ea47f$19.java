package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

final class Audioplayer_1610291336_493f4ea47f$19 implements Runnable {

    Audioplayer_1610291336_493f4ea47f$19(Audioplayer_1610291336_493f4ea47f audioplayer_1610291336_493f4ea47f) {
        this$0 = audioplayer_1610291336_493f4ea47f;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a message. The stored info fields are left as they were.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1610291336_493f4ea47f this$0;
}
