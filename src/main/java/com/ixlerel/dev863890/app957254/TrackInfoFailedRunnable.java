/*
 * Removes dialog 3 from the given Activity and shows a long toast saying track info could not be
 * fetched; it must run on the UI thread.
 */
package com.ixlerel.dev863890.app957254;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Activity owner;

    TrackInfoFailedRunnable(Activity activity) {
        owner = activity;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
