/*
 * Runnable that removes the owner's progress dialog and shows the unable_to_get_track_info string
 * as a long toast; being a Runnable, it can be posted to run later.
 */
package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1602190324_44705ea89e owner;

    TrackInfoErrorRunnable(Audioplayer_1602190324_44705ea89e activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1602190324_44705ea89e.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
