/*
 * A stateless helper that turns a millisecond count into a clock-style label.
 */
package com.telbevik.jordansandhusongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss" (e.g. 61000 gives "1:01").
 */
public class TimeFormatter {

    public static String format(int ms) {
        // Negative input clamps to 0, and partial seconds are dropped: 1999 gives "0:01".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
