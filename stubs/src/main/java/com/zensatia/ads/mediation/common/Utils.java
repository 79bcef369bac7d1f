// Stand-in for the mediation host's Utils: size parsing and dp conversion for the adapters.
package com.zensatia.ads.mediation.common;

import android.content.Context;
import android.graphics.Point;

public class Utils {

    /** "WxH" (e.g. "320x50") as a Point, or null when the text is not of that form. */
    public static Point parseSize(String size) {
        if (size == null) {
            return null;
        }
        String[] parts = size.trim().split("[xX]");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** dp to pixels at the display's density. */
    public static float pxFromDP(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
