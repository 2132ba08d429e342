/*
 * Turns a count into a range label. Counts of 1 or less return directly, and negatives become "0".
 * Otherwise the first bound at or above the count closes the range, so 7 fails 5, meets 10, and
 * gives "6-10".
 */
package com.leo.privacyshare.utils;

/**
 * Counts grouped into ranges for statistics labels.
 */
public final class CountRangeUtils {

    private static final int[] BOUNDS = {0, 1, 5, 10, 20, 50, 100};

    private CountRangeUtils() {
    }

    /** "0", "1", "2-5", "6-10", "11-20", "21-50", "51-100" or "100+". */
    public static String toRangeLabel(int count) {
        if (count <= 1) {
            return String.valueOf(Math.max(count, 0));
        }
        for (int i = 2; i < BOUNDS.length; i++) {
            if (count <= BOUNDS[i]) {
                return (BOUNDS[i - 1] + 1) + "-" + BOUNDS[i];
            }
        }
        // Reached only above 100, so 101 gives "100+" while 100 gives "51-100".
        return BOUNDS[BOUNDS.length - 1] + "+";
    }
}
