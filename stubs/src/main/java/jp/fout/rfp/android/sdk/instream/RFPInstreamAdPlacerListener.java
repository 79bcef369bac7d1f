// Stand-in for RFP's in-stream placer listener.
package jp.fout.rfp.android.sdk.instream;

import java.util.List;

import jp.fout.rfp.android.sdk.model.RFPInstreamInfoModel;

public interface RFPInstreamAdPlacerListener {
    void onAdsLoaded(List<? extends RFPInstreamInfoModel> adList);

    void onAdsLoadedFail(String error);

    void onAdMainImageLoaded(String url);

    void onAdImageLoadedFail(String url, String error);

    void onAdClicked(String url);
}
