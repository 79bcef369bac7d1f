// Stand-in for DU's banner background styles.
package com.duapps.ad.banner;

public enum BannerStyle {
    STYLE_BLUE(0xFF1E88E5);

    final int color;

    BannerStyle(int color) {
        this.color = color;
    }
}
