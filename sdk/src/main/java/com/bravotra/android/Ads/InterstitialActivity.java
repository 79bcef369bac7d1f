/*
 * Shows a full-screen interstitial ad whose parameters arrive as intent extras, building either an
 * HTML tag or a video tag as the content view and overlaying a watermark on it. onCreate reads the
 * extras, optionally locks orientation according to the configured treatment, builds and loads the
 * tag, then registers the activity with ControllerEngine and with InterstitialCommunication's
 * finished listeners. Lifecycle, back-press and controller calls are forwarded to the tag, and
 * onDestroy releases the tag and undoes both registrations. Setup failures are reported to the
 * internal listener and the controller callback, and the activity finishes.
 */
package com.bravotra.android.Ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.image.WatermarkProvider;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialHtmlTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;

import java.util.HashMap;

public class InterstitialActivity extends Activity implements InterstitialFinishedListener {
	InterstitialVideoTag interstitialVideoTag;
	InterstitialHtmlTag interstitialHtmlTag;

	String mType = null;
	String mInvh = null;
	String mGuid = null;
	String mCbId = null;
	int mWidth;
	int mHeight;
	String mAdapterName = "core";
	
	/**
	 * Orientation values use Configuration constants; mLockedOrientation keeps the value passed to
	 * LockOrientation, which addWatermark later reads.
	 */
	int mOrientationAtLoad = Configuration.ORIENTATION_UNDEFINED;
	int mOrientationAtShow = Configuration.ORIENTATION_UNDEFINED;
	int mLockedOrientation = Configuration.ORIENTATION_UNDEFINED;
	
	private boolean mIsRewarded = false;
	private String mCallbackServer = null;
	
	private WatermarkProvider watermarkProvider;

	/**
	 * Maps a Configuration orientation to a requested activity orientation. For SQUARE or
	 * UNDEFINED no orientation is requested, but the value is still stored. For example, treatment
	 * 1 while the device is landscape at show time stores LANDSCAPE, so the watermark takes the
	 * non-portrait placement.
	 */
	private void LockOrientation(int accordingToOrientation) {
		mLockedOrientation = accordingToOrientation;
		switch (accordingToOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_SQUARE:
			case Configuration.ORIENTATION_UNDEFINED:
			default:
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		watermarkProvider = WatermarkProvider.getInstance();
		BravoTraReport.register(this);
		try {
			Intent i = getIntent();
			// Returning here leaves onCreate entirely, so no tag is built and the finished
			// listener at the end is not added.
			if (i == null)
				return;
			if (!i.hasExtra("adResp"))
				return;
		
			// When the extra is absent, the load-time orientation defaults to portrait.
			mOrientationAtLoad = i.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
			mOrientationAtShow = this.getResources().getConfiguration().orientation;
			
			mType = i.getStringExtra("adType");
			mInvh = i.getStringExtra("invh");
			mGuid = i.getStringExtra("guid");
			mCbId = i.getStringExtra("adCbId");
			// Without size extras the ad is sized 320 by 480.
			mWidth = i.getIntExtra("adWidth", 320);
			mHeight = i.getIntExtra("adHeight", 480);
			String ad_resp = i.getStringExtra("adResp");
			mAdapterName = i.getStringExtra("adapterName");
			if (mAdapterName == null || mAdapterName.length() == 0)
				mAdapterName = "core";
			mIsRewarded = i.getBooleanExtra("adIsRewarded", false);
			mCallbackServer = i.getStringExtra("adRewardedCallbackServer");
			String url = ControllerEngine.getInterstitialByGUID(mGuid).getHtml();
			
			hideBar();
	      
			// A null adType throws here and is handled by the catch. Any value other than html or
			// video builds no tag, but the activity is still added to the ControllerEngine map.
			if (mType.equals("html")) {
				// 0: lock to orientation at load, 1: lock to orientation at show, otherwise no lock
				switch (MFXConfiguration.sharedInstance(this).getInterstitialHtmlTreatment(this)) {
					case 0:
						LockOrientation(mOrientationAtLoad);
						break;
					case 1:
						LockOrientation(mOrientationAtShow);
						break;
					default:
						break;
				}
				loadInterstitial(url, ad_resp, null);
			} else if (mType.equals("video")) {
				// 0: lock to orientation at load, 1: lock to orientation at show, otherwise no lock
				switch (MFXConfiguration.sharedInstance(this).getInterstitialVideoTreatment(this)) {
					case 0:
						LockOrientation(mOrientationAtLoad);
						break;
					case 1:
						LockOrientation(mOrientationAtShow);
						break;
					default:
						break;
					}
				loadVideo(url, ad_resp, null);
			}

			ControllerEngine.addInterstitialActivityToMap(this);

		} catch (Exception e) {
			// The error text is "BravotraSDK" directly followed by the exception message. It goes
			// to the internal listener when one exists and always to the controller callback for
			// mCbId.
			InterstitialInner.InternalListener l = InterstitialCommunication.getInstance().getInternalListener();
			if (l != null) {
				l.onError("BravotraSDK"+e.getLocalizedMessage());
			}
			ControllerEngine.getInstance().callControllerCallback(mCbId, "BravotraSDK"+e.getLocalizedMessage(), null);
			this.finish();
		}
		// Runs after the catch as well, so even a failed activity is registered; onDestroy removes
		// it.
		InterstitialCommunication.getInstance().addOnInterstitialAdFinishedListener(this);
	}

	private void loadInterstitial(final String url, String ad_resp, HashMap<String, String> params) throws Exception {
		// Once the tag is ready, the controller callback for mCbId receives "ok", the success
		// counterpart of the error report in onCreate.
		interstitialHtmlTag = new InterstitialHtmlTag(this, mAdapterName, url, mGuid, mInvh, ad_resp, mWidth, mHeight, true, params, new BaseTag.OnTagReadyCallback() {
			@Override
			public void onTagReady(BaseTag tag) {
				DLog.v("BravotraSDK", "dbg: ### <== InterstitialActivity calls callCallback("+mCbId+") for setHTML(html) ###");
				ControllerEngine.getInstance().callControllerCallback(mCbId, null, "ok");
			}
		});
		// setContentView has to come before addWatermark, because addContentView layers the
		// watermark on top of the tag view set here.
		this.setContentView(interstitialHtmlTag);
		interstitialHtmlTag.load();
		addWatermark();
	}
	
	private void loadVideo(final String url, String ad_resp, HashMap<String, String> params) throws Exception {
		interstitialVideoTag = new InterstitialVideoTag(this, mAdapterName, url, mWidth, mHeight, ad_resp, mGuid, mInvh, mIsRewarded, mCallbackServer,new BaseTag.OnTagReadyCallback() {
			@Override
			public void onTagReady(BaseTag tag) {
				DLog.v("BravotraSDK", "dbg: ### <== InterstitialActivity calls callCallback("+mCbId+") for setHTML(video) ###");
				ControllerEngine.getInstance().callControllerCallback(mCbId, null, "ok");
			}
		});
		this.setContentView(interstitialVideoTag);
		interstitialVideoTag.load();
		addWatermark();
	}
	
	/**
	 * The HTML tag takes precedence. Only one tag is built per activity, so in practice this
	 * reaches whichever one exists.
	 */
	public void closeTagAd() {
		if (interstitialHtmlTag != null) {
			interstitialHtmlTag.closeTagAd();
		} else if (interstitialVideoTag != null) {
			interstitialVideoTag.closeTagAd();
		}
	}

	public void callTagFunc(final String s, final String json_data, final String cb_id) {
		if (interstitialHtmlTag != null) {
			interstitialHtmlTag.callTagFunc(s, json_data, cb_id);
		} else if (interstitialVideoTag != null) {
			interstitialVideoTag.callTagFunc(s, json_data, cb_id);
		}
	}
	
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    /**
     * super is not called, so Back does not close the activity by itself; the press is only passed
     * to the tag's script.
     */
    @Override
	public void onBackPressed() {
    	if (interstitialHtmlTag != null) {
    		interstitialHtmlTag.notifyBackPressToJS();
    	}
    	if (interstitialVideoTag != null) {
    		interstitialVideoTag.notifyBackPressToJS();
    	}
	}
    
	@Override
	public void onPause() {
		if (interstitialVideoTag != null) {
			interstitialVideoTag.onPauseVideo();
		}
		if (interstitialHtmlTag != null) {
			interstitialHtmlTag.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Bars are hidden again on every resume, as well as once in onCreate.
		super.onResume();
		hideBar();
		if (interstitialVideoTag != null) {
			interstitialVideoTag.onResumeVideo();
		}
		if (interstitialHtmlTag != null) {
			interstitialHtmlTag.onResume();
		}
	}
	
	@Override
	public void onDestroy() {
		// Each tag is paused before it is destroyed.
		if (interstitialVideoTag != null) {
			interstitialVideoTag.onPauseVideo();
			interstitialVideoTag.destroy();
		}
		if (interstitialHtmlTag != null) {
			interstitialHtmlTag.onPause();
			interstitialHtmlTag.destroy();
		}
		if (mGuid != null) {
			ControllerEngine.removeInterstitialActivityFromMap(this);
		}

		InterstitialCommunication.getInstance().removeOnInterstitialAdFinishedListener(this);
		super.onDestroy();
	}


	void hideBar(){
		View decorView = getWindow().getDecorView();
		// Hide the status and navigation bars.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
		// On API 19 and above, FLAG_LAYOUT_NO_LIMITS also lets the window extend past the screen
		// decorations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
	
	public String getGuid() {
		return mGuid;
	}

	private void addWatermark() {
		boolean isVideo = mType.equals("video");
		// The 80 by 80 size and the 16 margins are given in pixels, since layout params take raw
		// pixel values.
		final FrameLayout.LayoutParams watermarkParams
				= new FrameLayout.LayoutParams(80, 80);
		// GRAVITY_CENTER is always passed to the provider; where the watermark sits on screen
		// comes from watermarkParams.
		WatermarkProvider.WatermarkGravity g = WatermarkProvider.WatermarkGravity.GRAVITY_CENTER;
		// mLockedOrientation stays ORIENTATION_UNDEFINED unless LockOrientation ran, so an unlocked
		// ad takes the else branch. It must be set before this runs, which is why both load paths
		// lock first.
		if (mLockedOrientation == Configuration.ORIENTATION_PORTRAIT) {
			watermarkParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			watermarkParams.setMargins(0, 0, 16, 16);
		} else {
			if (isVideo) {
				watermarkParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				watermarkParams.setMargins(16, 0, 0, 16);
			} else {
				watermarkParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				watermarkParams.setMargins(0, 0, 16, 16);
			}
		}

		ImageView crossLogoImg = watermarkProvider.getImageView(this, WatermarkProvider.WatermarkSize.LARGE, g);
		crossLogoImg.setLayoutParams(watermarkParams);

		// addContentView adds to the existing content rather than replacing it, so the tag stays
		// underneath.
		InterstitialActivity.this.addContentView(crossLogoImg, crossLogoImg.getLayoutParams());

	}

	@Override
	public void onInterstitialAdFinished() {
		if (interstitialVideoTag != null) {
			interstitialVideoTag.onInterstitialFinished();
		}
	}
}
