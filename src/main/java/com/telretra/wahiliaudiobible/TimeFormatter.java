/*
 * Turns a position in milliseconds into m:ss or h:mm:ss text.
 */
package com.telretra.wahiliaudiobible;

/**
 * Formats a playback position for the control bar.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Example: 65000 gives "1:05" and 3725000 gives "1:02:05". Hours are shown only from one hour
     * on.
     */
    public static String format(int milliseconds) {
        // Negative input counts as zero and gives 0:00; integer division drops partial seconds, so
        // 1999 gives 0:01.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are printed separately.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
