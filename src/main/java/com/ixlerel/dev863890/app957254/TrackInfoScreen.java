/*
 * A one-method callback that hands a screen an item and its stream info so the screen can show
 * them in its track info dialog.
 */
package com.ixlerel.dev863890.app957254;

/**
 * A player screen that fills and shows its track info dialog for an item and its stream info
 * (ShoutcastInfo.none() for none). ShowTrackInfoRunnable takes its owner through this.
 */
interface TrackInfoScreen {
    void showTrackInfo(AudioItem item, ShoutcastInfo info);
}
