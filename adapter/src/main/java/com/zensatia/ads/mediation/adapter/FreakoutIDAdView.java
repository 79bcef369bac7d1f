/*
 * Renders a native ad from the FreakOut RFP SDK as an inflated layout inside this view. onCreated
 * initializes RFP with "freakoutid.app.id". Each load clears the old ad view, creates a new
 * in-stream placer for "freakoutid.banner.id", starts its load and calls notifyRequest. When ads
 * arrive, the first one fills a freshly inflated layout with its title, description, Glide-loaded
 * image and call-to-action text. The impression is then measured and a tap listener is set that
 * forwards clicks to the placer. The adPlacer and adView fields are shared between load, the
 * listener and onDestroy, which clears both.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zensatia.ads.mediation.AdContext;

import java.util.List;

import jp.fout.rfp.android.sdk.RFP;
import jp.fout.rfp.android.sdk.instream.RFPInstreamAdPlacer;
import jp.fout.rfp.android.sdk.instream.RFPInstreamAdPlacerListener;
import jp.fout.rfp.android.sdk.model.RFPInstreamInfoModel;

public class FreakoutIDAdView extends BaseAdView {

    private static final String LOGTAG = "FreakoutIDAdView";
    /**
     * Replaced on every load and set to null by onDestroy. The load listener checks it to tell
     * whether the view is still alive.
     */
    protected RFPInstreamAdPlacer adPlacer;
    /**
     * Inflated only when ads arrive, and a child of this view until the next load or onDestroy
     * removes it.
     */
    private LinearLayout adView;


    public FreakoutIDAdView(Context context) {
        super(context);
    }

    @Override
    public void onCreated(AdContext adctx) {
        super.onCreated(adctx);

        RFP.init(getContext(), adctx.getLocalExtraValue("freakoutid.app.id"));
    }

    /**
     * Left empty, so nothing is forwarded to RFP on pause or resume.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if(adView != null) {
            this.removeView(adView);
            adView = null;
        }
        if(adPlacer != null){
            adPlacer = null;
        }
        super.onDestroy();
    }

    public void load(AdContext adctx) {
        Log.d(LOGTAG,"FreakoutIDAdView load()");
        if (adView != null) {
            adView = null;
        }
        // Removes the previous ad so nothing is shown while the next one loads.
        removeAllViews();
        initAdPlacerAndBanner(adctx);
        // adPlacer was assigned just above by initAdPlacerAndBanner, so the order of these two
        // calls matters.
        adPlacer.loadAd();
        this.notifyRequest();
    }

    public void initAdPlacerAndBanner(AdContext adctx) {
        adPlacer = RFP.createInstreamAdPlacer(this.getContext(), adctx.getLocalExtraValue("freakoutid.banner.id"));

        adPlacer.setAdListener(new RFPInstreamAdPlacerListener() {

            // Holds the ad currently shown by this listener's placer.
            RFPInstreamInfoModel model;

            @Override
            public void onAdsLoaded(List<? extends RFPInstreamInfoModel> adList) {
                // Only the first ad in the list is shown. An empty list counts as a failure, and so
                // does an answer that comes after onDestroy released the placer.
                if(adList.size() > 0 && adPlacer != null) {
                    model = adList.get(0);
                    setAdViewBanner(model);
                    // Counts the impression only after setAdViewBanner has added the view.
                    adPlacer.measureImp(model);
                    updateAdViewBannerClickListener(model);
                    Log.v(LOGTAG, "FreakoutIDAdView onAdsLoadedSuccess");
                    notifyLoaded();
                } else {
                    notifyFailed();
                }
            }

            @Override
            public void onAdsLoadedFail(String error) {
                Log.v(LOGTAG, "FreakoutIDAdView onAdsLoadedFail");
                notifyFailed();
            }

            @Override
            public void onAdMainImageLoaded(String url) {

            }

            @Override
            public void onAdImageLoadedFail(String url, String error) {

            }

            @Override
            public void onAdClicked(String url) {
                notifyClicked();
            }
        });
    }

    void setAdViewBanner(RFPInstreamInfoModel nativeModel) {
        // Inflates a new layout on every call and replaces adView. The call-to-action text is set
        // only when non-null; otherwise the layout's own text stays.
        initAdViewBanner();
        ((TextView) adView.findViewById(R.id.na_title)).setText(nativeModel.title());
        ((TextView) adView.findViewById(R.id.na_desc)).setText(nativeModel.content());
        Glide.with(this).load(nativeModel.creative_url())
                .into((ImageView) adView.findViewById(R.id.na_icon));
        if (nativeModel.cta_text() != null) {
            ((TextView) adView.findViewById(R.id.moreAction)).setText(nativeModel.cta_text());
        }
        addView(adView);
    }

    void initAdViewBanner() {
        // Inflated with no parent, so it is attached only by addView in setAdViewBanner. Layout
        // params are set by hand because inflating without a parent drops the root's layout
        // attributes.
        adView = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.freakout_native_ad, null, false);
        adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void updateAdViewBannerClickListener(final RFPInstreamInfoModel nativeModel) {
        // Does nothing when no ad layout has been inflated.
        if (adView == null) {
            return;
        }

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the click for the ad model captured when this listener was set, using the
                // current adPlacer field.
                adPlacer.sendClickEvent(nativeModel);
            }
        });
    }
}
