/*
 * Turns a millisecond position into the clock text the player shows.
 */
package com.mivorio.dev531981.app502656;

import java.util.Locale;

/**
 * Formats playback positions for the time label.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @return the position as m:ss, or h:mm:ss from one hour on; for example 75000 gives "1:15"
     *         and 0 gives "0:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // For 3725000 ms: 3725 s, 1 hour, 62 % 60 = 2 minutes and 5 s, so "1:02:05"; leftover
        // milliseconds are dropped.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
