// Stand-in for DU's banner listener.
package com.duapps.ad.banner;

public interface BannerListener {
    void onAdLoaded();

    void onError(String msg);
}
