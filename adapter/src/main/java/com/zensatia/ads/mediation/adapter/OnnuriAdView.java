/*
 * Shows an ExelBid native ad inside the inflated layout onnuri_native_ad, which fills the width
 * and is 100dp tall. On the first call, load builds the layout and the native loader from
 * "onuri.banner.id". Each load then makes the layout the only child of this container and requests
 * an ad that must have five assets. When the ad loads, its assets are bound to the layout's views
 * by id and shown, then success is reported. Any loader error is reported as a failure.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.onnuridmc.exelbid.ExelBidNative;
import com.onnuridmc.exelbid.common.ExelBidError;
import com.onnuridmc.exelbid.common.NativeAsset;
import com.onnuridmc.exelbid.common.NativeViewBinder;
import com.onnuridmc.exelbid.common.OnAdNativeListener;
import com.zensatia.ads.mediation.AdContext;

public class OnnuriAdView extends BaseAdView {
	private RelativeLayout adView = null;
	private ExelBidNative mAdNative;

	public OnnuriAdView(Context context) {
		super(context);
	}

	private void initView(AdContext adctx) {
		String slotId = adctx.getLocalExtraValue("onuri.banner.id");

		// With a null parent, the inflated root gets no layout params from the inflater, so they
		// are set explicitly next.
		adView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.onnuri_native_ad, null ,false);
		// The height is 100dp converted to pixels; for example, at density 2.0 it is 200px.
		adView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPixels(100)));

		mAdNative = new ExelBidNative(getContext(), slotId, new OnAdNativeListener() {
			@Override
			public final void onFailed(ExelBidError error) {
				notifyFailed();
			}

			@Override
			public final void onShow() {
			}

			@Override
			public final void onClick() {
			}

			@Override
			public final void onLoaded() {
				// mAdNative is null after onDestroy, so a late callback reports failure instead of
				// binding to the layout.
				if (mAdNative != null) {
					// Each id must exist in onnuri_native_ad; the binder is built again on every
					// successful load.
					mAdNative.setNativeViewBinder(new NativeViewBinder.Builder(adView)
							.mainImageId(R.id.na_image)
							.callToActionButtonId(R.id.install)
							.titleTextViewId(R.id.na_title)
							.textTextViewId(R.id.na_desc)
							.iconImageId(R.id.na_icon)
							.adInfoImageId(R.id.native_privacy_information_icon_image)
							.build()
					);
					mAdNative.show();

					bringAdViewToFront();
					notifyLoaded();
				} else {
					notifyFailed();
				}
			}
		});

		// All five assets are required: title, call-to-action text, icon, main image and
		// description.
		mAdNative.setRequiredAsset(new NativeAsset[] {
				NativeAsset.TITLE,
				NativeAsset.CTATEXT,
				NativeAsset.ICON,
				NativeAsset.MAINIMAGE,
				NativeAsset.DESC
		});

		setGravity(Gravity.CENTER);
	}

	@Override
	public void load(AdContext adctx) {
		if (adView == null) {
			initView(adctx);
		}	
		// Removing every child before adding the layout keeps a repeat load from re-adding a view
		// that already has a parent.
		removeAllViews();
		addView(adView);
		mAdNative.loadAd();
		notifyRequest();
	}

	@Override
	public void onDestroy() {
		// Both references are dropped, so the next load inflates a new layout and creates a new
		// loader.
		if (adView != null) {
			removeView(adView);
			adView = null;
		}

		if (mAdNative != null)
			mAdNative = null;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * The cast truncates the result; for example, 100dp at density 2.625 gives 262.5, which
	 * becomes 262px.
	 */
	private int getPixels(int dipValue) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}
}
