/*
 * Static lookups in the application's manifest info, which screens use for their theme and for the
 * app's name.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;

/**
 * Facts about the app for the screens.
 */
public class AppUtils {

    /** The theme the app's screens are styled with. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name resource, which names the app where a track gives no text to share. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its name resource. */
    public static String getAppName(Context context, int nameRes) {
        // If nameRes is 0, as when the label is not a resource, getString throws
        // Resources.NotFoundException.
        return context.getString(nameRes);
    }
}
