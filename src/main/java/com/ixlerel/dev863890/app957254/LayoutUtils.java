/*
 * Two screen measures for grids. A screen counts as wide when its smallest width is at least
 * 600dp. The ideal grid width is 360dp converted to pixels, for example 720 at density 2.0 or 540
 * at 1.5.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures for laying out grids.
 */
public class LayoutUtils {
    /** The width in dp of one grid row on a phone, the ideal a wider grid aims for. */
    private static final int IDEAL_GRID_WIDTH_DP = 360;

    public static boolean isWideScreen(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    public static int getIdealGridWidth(Context context) {
        return Math.round(IDEAL_GRID_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
