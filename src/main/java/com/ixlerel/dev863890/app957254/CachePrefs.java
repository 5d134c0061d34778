/*
 * Both cache settings are fixed on: each method returns true, so no code path ever sees caching or
 * auto-download turned off.
 */
package com.ixlerel.dev863890.app957254;

/**
 * The app's audio cache settings.
 */
public class CachePrefs {

    /**
     * Downloaded tracks are kept in the cache; when false, downloads and deletes are refused.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Downloads left queued are started again when a player page refreshes its list.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
