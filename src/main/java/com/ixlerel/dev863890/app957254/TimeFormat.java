/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.ixlerel.dev863890.app957254;

import java.util.Locale;

/**
 * Playback times as the screens show them.
 */
public class TimeFormat {

    /** The time as minutes and seconds, "m:ss". */
    public static String format(int millis) {
        // Truncates to whole seconds, e.g. 125999 ms gives 125 s and "2:05"; 3725000 ms shows
        // "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
