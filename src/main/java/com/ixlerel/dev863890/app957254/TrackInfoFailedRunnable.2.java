package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1602277927_6e644bdcf4 owner;

    TrackInfoFailedRunnable(Audioplayer_1602277927_6e644bdcf4 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
