/*
 * Turns a millisecond count into the m:ss text shown for the current and total times.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import java.util.Locale;

/**
 * Formats track times for the music controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time as minutes and two-digit seconds, e.g. 75000 gives "1:15" and 3723000 gives
     * "62:03". Negative times give "0:00".
     * @param ms the time in milliseconds
     */
    public static String format(int ms) {
        // The division truncates, so 59999 gives 59 seconds, shown as "0:59". Minutes never roll
        // over into hours.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
