/*
 * Keeps one process-wide internal listener slot and a list of ad-finished listeners, both static,
 * so every caller shares them through the single instance that getInstance creates the first time
 * it is asked. Interstitials register their internal listener when they load and add themselves to
 * the finished list when they are built. onInterstitialAdFinished then broadcasts to every
 * listener still in the list, in the order they were added.
 */
package com.bravotra.android.Ads;

import java.util.ArrayList;

public class InterstitialCommunication {
    private static InterstitialCommunication mInstance = null;

    /**
     * A single slot: each registration replaces the previous one, so internal events reach only
     * the most recently loaded interstitial.
     */
    private static InterstitialInner.InternalListener internal_listener = null;
    private static ArrayList<InterstitialFinishedListener> interstitialFinishedListeners = new ArrayList<InterstitialFinishedListener>();

    private InterstitialCommunication() {
    }


    public static InterstitialCommunication getInstance() {
        if (mInstance == null)
            mInstance = new InterstitialCommunication();

        return mInstance;
    }

    void registerInternalListener(InterstitialInner.InternalListener listener) {
        InterstitialCommunication.internal_listener = listener;
    }

    public InterstitialInner.InternalListener getInternalListener() {
        return InterstitialCommunication.internal_listener;
    }

    /**
     * Clears the slot no matter which instance registered the listener now in it.
     */
    void unregisterInternalListener() {
        InterstitialCommunication.internal_listener = null;
    }

    public void onInterstitialAdFinished()
    {
        for (InterstitialFinishedListener interstitialAdFinishedListener: interstitialFinishedListeners)
        {
            interstitialAdFinishedListener.onInterstitialAdFinished();
        }
    }

    void addOnInterstitialAdFinishedListener(InterstitialFinishedListener interstitialFinishedListener)
    {
        interstitialFinishedListeners.add(interstitialFinishedListener);
    }

    void removeOnInterstitialAdFinishedListener(InterstitialFinishedListener interstitialFinishedListener)
    {
        // Removes only the first matching entry, so a listener added twice needs two removals.
        interstitialFinishedListeners.remove(interstitialFinishedListener);
    }


}
