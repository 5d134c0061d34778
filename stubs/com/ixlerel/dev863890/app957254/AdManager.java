package com.ixlerel.dev863890.app957254;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads and shows no ad, so the
 * screens' ad containers stay empty.
 */
public class AdManager {

    /** Would load the ad of the given placement into the container; shows nothing here. */
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    /** Would restart the ads of a screen that comes back to the foreground; nothing to restart here. */
    public static void onActivityRestart() {
    }
}
