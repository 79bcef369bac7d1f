package com.bravotra.android.Ads;

/**
 * Hears InterstitialCommunication's broadcast that the interstitial ad has finished.
 */
public interface InterstitialFinishedListener {
    void onInterstitialAdFinished();
}
