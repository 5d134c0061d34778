/*
 * Runnable that shows the item's track info on its TrackInfoScreen owner, passing
 * ShoutcastInfo.none() in place of looked-up stream info.
 */
package com.ixlerel.dev863890.app957254;

final class ShowTrackInfoRunnable implements Runnable {
    final TrackInfoScreen owner;
    final AudioItem item;

    ShowTrackInfoRunnable(TrackInfoScreen activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.showTrackInfo(item, ShoutcastInfo.none());
    }
}
