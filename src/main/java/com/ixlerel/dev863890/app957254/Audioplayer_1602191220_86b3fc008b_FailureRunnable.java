/*
 * Handles a failed track-info fetch for its player by closing the progress dialog and showing a
 * long toast, leaving the player's track fields untouched.
 */
package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

/**
 * Runnable invoked when track information cannot be fetched.
 * Makes a Toast
 */
final class Audioplayer_1602191220_86b3fc008b_FailureRunnable implements Runnable {
    /**
     * The activity whose dialog is removed and which serves as the toast's context.
     */
    final Audioplayer_1602191220_86b3fc008b owner;

    Audioplayer_1602191220_86b3fc008b_FailureRunnable(Audioplayer_1602191220_86b3fc008b player) {
	owner = player;
    }

    @Override
    public final void run() {
	// The progress dialog is removed first, as in the other paths, then a long toast reports
	// the failure.
	owner.removeDialog(Audioplayer_1602191220_86b3fc008b.DIALOG_PROGRESS);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
