// Stand-in for RFP's SDK entry: the media (app) id it is initialized with, and its ad placers.
package jp.fout.rfp.android.sdk;

import android.content.Context;

import jp.fout.rfp.android.sdk.instream.RFPInstreamAdPlacer;

public class RFP {
    private static String mediaId;

    public static void init(Context context, String mediaId) {
        RFP.mediaId = mediaId;
    }

    public static RFPInstreamAdPlacer createInstreamAdPlacer(Context context, String adSpotId) {
        return new RFPInstreamAdPlacer(mediaId, adSpotId);
    }
}
