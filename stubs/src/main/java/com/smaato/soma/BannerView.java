// Stand-in for Smaato's BannerView: loads answer its listeners on the main looper, a banner of status
// SUCCESS when publisher and ad space ids are set (positive), ERROR otherwise; a received banner shows
// a plain placeholder.
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout implements AdDownloaderInterface {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSettings adSettings = new AdSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<>();

    public BannerView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void addAdListener(AdListenerInterface listener) {
        listeners.add(listener);
    }

    /**
     * This stub makes no request: positive publisher and ad space ids give SUCCESS with a gray
     * placeholder, and anything else gives ERROR.
     */
    public void asyncLoadNewBanner() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final BannerStatus status = adSettings.publisherId > 0 && adSettings.adspaceId > 0
                        ? BannerStatus.SUCCESS : BannerStatus.ERROR;
                if (status == BannerStatus.SUCCESS && getChildCount() == 0) {
                    TextView text = new TextView(getContext());
                    text.setText("Smaato");
                    addView(text);
                    setBackgroundColor(Color.LTGRAY);
                }
                ReceivedBannerInterface banner = new ReceivedBannerInterface() {
                    @Override
                    public BannerStatus getStatus() {
                        return status;
                    }
                };
                for (AdListenerInterface listener : listeners) {
                    listener.onReceiveAd(BannerView.this, banner);
                }
            }
        });
    }
}
