// Stand-in for DU's banner close-button styles.
package com.duapps.ad.banner;

public enum BannerCloseStyle {
    STYLE_BOTTOM
}
