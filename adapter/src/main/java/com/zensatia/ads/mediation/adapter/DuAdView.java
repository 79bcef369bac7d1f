/*
 * Shows a Du banner inside this view and reports its load outcome through the notify methods
 * inherited from BaseAdView. onCreated must run before load, because it sets consent and starts
 * the Du SDK with JSON read from the "du.json" asset. load then clears the view, builds a new
 * banner from the "du.banner.id" extra, adds it and requests an ad. onDestroy detaches the banner.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.duapps.ad.banner.BannerAdView;
import com.duapps.ad.banner.BannerCloseStyle;
import com.duapps.ad.banner.BannerListener;
import com.duapps.ad.banner.BannerStyle;
import com.duapps.ad.base.DuAdNetwork;
import com.zensatia.ads.mediation.AdContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Du banner ad view
 */
public class DuAdView extends BaseAdView {
	private final static String TAG = "DuAdView";
	private BannerAdView m_adView = null;
	
	public DuAdView(Context context) {
		super(context);
	}
	private void initView(AdContext adctx) {
		// pid must be a numeric string, since Integer.parseInt throws on null or non-numeric input
		// before any banner is created.
		String pid = adctx.getLocalExtraValue("du.banner.id");
		adctx.getLocalExtraValue("du.app.test");
		
		m_adView = new BannerAdView(getContext(), Integer.parseInt(pid), 5, new BannerListener() {

			@Override
			public void onAdLoaded() {
					Log.d(TAG, "onAdLoaded");
				notifyLoaded();	
			}

			@Override
			public void onError(String msg) {
					Log.d(TAG, "onError:" + msg);
				notifyFailed();
			}
			
		});
		
		m_adView.setBgStyle(BannerStyle.STYLE_BLUE);
		m_adView.setCloseStyle(BannerCloseStyle.STYLE_BOTTOM);
		
		setGravity(Gravity.CENTER);
        

	}
	
	/**
	 * Each call replaces the previous banner, so only one banner is attached at a time.
	 */
	public void load(AdContext adctx) {
		// 화면 정리
		removeAllViews();

		// 광고 생성
		initView(adctx);
		
		// 광고 추가
		this.addView(m_adView);
		
		// 광고 요청
		m_adView.load();
		
		// 광고 요청 되었음을 알림
		notifyRequest();
		
	}
	
	@Override
	public void onCreated(AdContext adContext){
		DuAdNetwork.setConsentStatus(getContext(), true);
		DuAdNetwork.getConsentStatus(getContext());
		DuAdNetwork.init(getContext(), getConfigJSON(getContext().getApplicationContext()));
	}
	

	/**
	 * Reads the asset in 4 KB chunks and decodes it with the platform default charset; after a
	 * read error it returns whatever bytes were read so far.
	 */
	private String getConfigJSON(Context context){
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			bis = new BufferedInputStream(context.getAssets().open("du.json"));

			int burstSize = 1024 * 4;
			byte[] buffer = new byte[burstSize];

			int readLen = -1;
			while ((readLen = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, readLen);
			}

		} catch (IOException e) {
			Log.e("", "IOException :" + e.getMessage());
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bos.toString();
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		// The null check lets onDestroy be called more than once without error.
		if(m_adView != null) {
			removeView(m_adView);
			m_adView = null;
		}
	}
	
}
