package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.res.Resources;

/**
 * String formatting and numeric conversions.
 */
public final class FormatUtils {

    /**
     * Powers of two for TB, GB, MB, KB and byte, largest first so the loop picks the largest unit
     * that fits.
     */
    static final long[] UNIT_SIZES = { 0x0_0100_0000_0000L,
    		0x0_0000_4000_0000L,
    		0x0_0000_0010_0000L,
    		0x0_0000_0000_0400L,
    		0x0_0000_0000_0001L };
    /**
     * Fallback unit names, in the same order as UNIT_SIZES.
     */
    static final String[] UNIT_NAMES = { "TB", "GB", "MB", "KB", "bytes" };



    /**
     * Narrows a long to an int, throwing instead of silently truncating.
     */
    public static int toIntChecked(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * Format a number of seconds to a more readable H/M/S format.
     *
     * @param seconds The number of seconds.
     * @return A string representing the time in hours, minutes, seconds.
     */
    public static String formatDuration(int seconds) {
        // Hours are shown only from 3600 seconds up; 3725 gives "1:02:05".
        if (seconds >= 60 * 60) {
            return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        }
        // Under an hour gives M:SS, so 125 gives "2:05"; zero and negative values give "0:00".
        if (seconds > 0) {
            return String.format("%d:%02d", seconds / 60, (seconds % 60));
        }
        return "0:00";
    }

    /**
     * Format an integer fraction as a percentage.
     *
     * @param numerator The numerator of the fraction
     * @param denominator The denominator of the fraction
     * @return A String representing the percentage.
     */
    public static String formatPercent(int numerator,
                                       int denominator) {
        // Rounds to a whole percent, so 1 of 3 gives "33%"; a zero denominator yields a
        // non-numeric result rather than an exception.
        return String.format("%.0f%%", (numerator) / (double)denominator * 100.0);
    }

    /**
     * Formats the progress of a download of a given size.
     *
     * @param context        A context used to access Resources
     * @param progress       The number of bytes transferred so far.
     * @param max            The number of bytes to transfer.
     * @param formatSpec A format specification with %1$f representing the progress, %2$f representing the total, and %3$s representing the name of the units.
     * @return A string that represents the progress of the download, suitable for display in a progress bar.
     */
    public static String formatByteProgress(Context context, final long progress, final long max, String formatSpec) {
        // Kept when max is below one byte, since no unit then gives a ratio of at least 1.
        String ret = "0 of <unknown> bytes";
        String[] units = UNIT_NAMES;
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                try {
                    units = res.getStringArray(R.array.bytesizes);
                    // A resource list shorter than the unit sizes would index out of range, so the
                    // built-in names are used.
                    if (units == null || units.length < UNIT_SIZES.length)
                        units = UNIT_NAMES;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    units = UNIT_NAMES;
                }
            }
        }

        if (units == null || units.length < UNIT_SIZES.length) {
            units = UNIT_NAMES;
        }
        double maxValue = max;
        // Both values are scaled by the unit of max, so 512 KB of 2 MB shows as 0.5 of 2.0 MB.
        for (int i = 0, n = UNIT_SIZES.length; i < n; i++) {
            double test = maxValue / UNIT_SIZES[i];
            if (test >= 1.0) {
                ret = String.format(formatSpec, progress / (double) UNIT_SIZES[i], test, units[i]);
                break;
            }
        }
        return ret;
    }


    /**
     * Generic format for something that has a size in bytes.
     *
     * @param context        A context used to access Resources
     * @param bytes          The number of bytes to format.
     * @param formatSpec A format specification with %1$f representing the size and %2$s representing the name of the units.
     * @return A string that represents the size in the largest fitting unit.
     */
    public static String formatBytes(Context context, final long bytes, String formatSpec) {
        String ret = "<unknown> bytes";
        String[] units = UNIT_NAMES;
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                try {
                    units = res.getStringArray(R.array.bytesizes);
                    if (units == null || units.length < UNIT_SIZES.length)
                        units = UNIT_NAMES;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    units = UNIT_NAMES;
                }
            }
        }
        if (units == null || units.length < UNIT_SIZES.length) {
            units = UNIT_NAMES;
        }
        // 1536 bytes gives 1.5 with the KB unit; values under 1, including zero and negatives,
        // keep the default text.
        double byteCount = bytes;
        for (int i = 0, n = UNIT_SIZES.length; i < n; i++) {
            double test = byteCount / UNIT_SIZES[i];
            if (test >= 1.0) {
                ret = String.format(formatSpec, test, units[i]);
                break;
            }
        }
        return ret;
    }

    /**
     * Formats a duration given in milliseconds as H:MM:SS or M:SS.
     */
    public static String formatDurationMillis(int millis) {
        // Integer division drops the remainder, so 1999 ms gives "0:01".
        return formatDuration(millis / 1000);
    }

}
