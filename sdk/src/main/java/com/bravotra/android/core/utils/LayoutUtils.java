/*
 * Converts the display's pixel size to dp by dividing by the density and rounding: 1080 x 1920 px
 * at density 3 gives 360 x 640.
 */
package com.bravotra.android.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class LayoutUtils {
    /**
     * @return the screen's width and height in dp
     */
    public static Point getScreenSize(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new Point(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density));
    }
}
