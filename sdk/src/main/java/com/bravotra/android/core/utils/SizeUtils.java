/*
 * Maps any size to one of the fixed banner or interstitial sizes in a single pass over the chosen
 * table.
 */
package com.bravotra.android.core.utils;

import android.graphics.Point;

public class SizeUtils {
    private static final Point[] INTERSTITIAL_SIZES = {new Point(320, 480), new Point(768, 1024)};
    private static final Point[] BANNER_SIZES = {new Point(320, 50), new Point(300, 250), new Point(728, 90)};

    /**
     * The largest supported ad size, in portrait, that fits the given size in either orientation;
     * the smallest one when none fits.
     */
    public static Point getNearestSupported(Point size, boolean interstitial) {
        Point[] sizes = interstitial ? INTERSTITIAL_SIZES : BANNER_SIZES;
        int shortSide = Math.min(size.x, size.y);
        int longSide = Math.max(size.x, size.y);
        Point best = null;
        Point smallest = sizes[0];
        for (Point candidate : sizes) {
            int area = candidate.x * candidate.y;
            if (area < smallest.x * smallest.y) {
                smallest = candidate;
            }
            // Sides are compared short to short and long to long, so a landscape 1024 x 768 space
            // fits 768 x 1024. For a 400 x 300 banner space, 320 x 50 (area 16000) and 300 x 250
            // (75000) fit, 728 x 90 does not, and 300 x 250 wins.
            boolean fits = Math.min(candidate.x, candidate.y) <= shortSide && Math.max(candidate.x, candidate.y) <= longSide;
            if (fits && (best == null || area > best.x * best.y)) {
                best = candidate;
            }
        }
        // A copy is returned, so callers cannot change the table's Points.
        return new Point(best != null ? best : smallest);
    }
}
