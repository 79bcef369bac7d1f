// Stand-in for Google Mobile Ads' banner listener.
package com.google.android.gms.ads;

public interface AdListener {
    void onAdFailedToLoad(int errorCode);

    void onAdLoaded();

    void onAdOpened();

    void onAdLeftApplication();
}
