package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zensatia.ads.mediation.AdContext;

/**
 * Base of the banner adapters: the mediation host places the view, sets its listener, calls
 * onCreated once and then load; each adapter reports its network's answers through notify*.
 */
public abstract class BaseAdView extends LinearLayout {

    public interface AdViewListener {
        void onAdViewRequest(BaseAdView adView);

        void onAdViewLoaded(BaseAdView adView);

        void onAdViewFailed(BaseAdView adView);

        void onAdViewClicked(BaseAdView adView);
    }

    private AdViewListener listener;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    public abstract void load(AdContext adctx);

    public abstract void onPause();

    public abstract void onResume();

    public void onCreated(AdContext adctx) {
    }

    public void onDestroy() {
    }

    protected void notifyRequest() {
        if (listener != null) {
            listener.onAdViewRequest(this);
        }
    }

    protected void notifyLoaded() {
        if (listener != null) {
            listener.onAdViewLoaded(this);
        }
    }

    protected void notifyFailed() {
        if (listener != null) {
            listener.onAdViewFailed(this);
        }
    }

    protected void notifyClicked() {
        if (listener != null) {
            listener.onAdViewClicked(this);
        }
    }

    /**
     * Shows this adapter's view over the other adapters the host placed in the same parent.
     */
    protected void bringAdViewToFront() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.bringChildToFront(this);
        }
        setVisibility(View.VISIBLE);
    }
}
