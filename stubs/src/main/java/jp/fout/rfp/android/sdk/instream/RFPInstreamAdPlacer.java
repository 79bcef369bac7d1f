// Stand-in for RFP's in-stream placer: loads answer on the main looper with one ad when the SDK's
// media id and the ad spot id are set, a failure otherwise; a click event reports the click.
package jp.fout.rfp.android.sdk.instream;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;

import jp.fout.rfp.android.sdk.model.RFPInstreamInfoModel;

public class RFPInstreamAdPlacer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String mediaId;
    private final String adSpotId;
    private RFPInstreamAdPlacerListener listener;

    public RFPInstreamAdPlacer(String mediaId, String adSpotId) {
        this.mediaId = mediaId;
        this.adSpotId = adSpotId;
    }

    public void setAdListener(RFPInstreamAdPlacerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(adSpotId)) {
                    listener.onAdsLoadedFail("media id or ad spot id missing");
                    return;
                }
                listener.onAdsLoaded(Collections.singletonList(new RFPInstreamInfoModel("RFP ad", "An ad of " + adSpotId)));
            }
        });
    }

    /** The stand-in counts no impressions. */
    public void measureImp(RFPInstreamInfoModel model) {
    }

    /** The stand-in's ads link to no page. */
    public void sendClickEvent(RFPInstreamInfoModel model) {
        listener.onAdClicked(null);
    }
}
