/*
 * Reads the player type from the default shared preferences, and gives STREAM when none is stored.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        // The stored string must be a PlayerType constant name, otherwise valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
