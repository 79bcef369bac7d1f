/*
 * Defines what an interstitial adapter must do for the mediation host. The host sets an
 * InterstitialListener, calls requestInterstitial with a Context and the slot's AdContext, and
 * calls show once onInterstitialLoaded arrives. Subclasses answer through the protected notify
 * helpers, and each helper does nothing while no listener is set. onPause, onResume and onDestroy
 * are left to each subclass to pass on to its network.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;

import com.zensatia.ads.mediation.AdContext;

/**
 * Base of the interstitial adapters: the mediation host sets the listener, requests the ad and
 * shows it once loaded; each adapter reports its network's answers through notify*.
 */
public abstract class BaseInterstitial {

    public interface InterstitialListener {
        void onInterstitialRequest(BaseInterstitial interstitial);

        void onInterstitialLoaded(BaseInterstitial interstitial);

        void onInterstitialFailed(BaseInterstitial interstitial);

        void onInterstitialShown(BaseInterstitial interstitial);

        void onInterstitialDismissed(BaseInterstitial interstitial);
    }

    /**
     * Holds a single listener: setting another replaces it, and setting null silences every notify
     * call.
     */
    private InterstitialListener listener;

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public abstract void requestInterstitial(Context context, AdContext adctx);

    public abstract void show();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    protected void notifyRequest() {
        if (listener != null) {
            listener.onInterstitialRequest(this);
        }
    }

    protected void notifyLoaded() {
        if (listener != null) {
            listener.onInterstitialLoaded(this);
        }
    }

    protected void notifyFailed() {
        if (listener != null) {
            listener.onInterstitialFailed(this);
        }
    }

    protected void notifyShown() {
        if (listener != null) {
            listener.onInterstitialShown(this);
        }
    }

    protected void notifyDismissed() {
        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }
}
