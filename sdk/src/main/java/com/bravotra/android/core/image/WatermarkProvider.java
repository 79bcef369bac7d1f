/*
 * Builds the watermark view for interstitials. getImageView creates an ImageView with the
 * watermark drawable and sizes it square from the size's dp value scaled by screen density. It
 * then adds RelativeLayout rules for the chosen corner or the centre, so the placement only takes
 * effect inside a RelativeLayout.
 */
package com.bravotra.android.core.image;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravotra.android.R;

/**
 * The watermark shown over interstitial ads.
 */
public class WatermarkProvider {

    public enum WatermarkSize {
        LARGE(40);

        /**
         * Side length in density-independent pixels; getImageView converts it to pixels.
         */
        final int dp;

        WatermarkSize(int dp) {
            this.dp = dp;
        }
    }

    public enum WatermarkGravity {
        GRAVITY_CENTER, GRAVITY_BOTTOM_RIGHT, GRAVITY_BOTTOM_LEFT
    }

    /**
     * Holds no state, so the shared instance only saves allocations.
     */
    private static WatermarkProvider instance = null;

    public static synchronized WatermarkProvider getInstance() {
        if (instance == null) {
            instance = new WatermarkProvider();
        }
        return instance;
    }

    /**
     * The watermark image, with RelativeLayout params that place it at the gravity.
     */
    public ImageView getImageView(Context ctx, WatermarkSize size, WatermarkGravity gravity) {
        ImageView imageView = new ImageView(ctx);
        imageView.setImageResource(R.drawable.bravotra_watermark);
        // Converts dp to pixels with rounding. LARGE is 40 dp, so at density 2.0 it is 80 px and
        // at density 1.5 it is 60 px.
        int px = Math.round(size.dp * ctx.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
        switch (gravity) {
            case GRAVITY_BOTTOM_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case GRAVITY_BOTTOM_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            // GRAVITY_CENTER is handled here, as would be any value without its own case.
            default:
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
        }
        imageView.setLayoutParams(params);
        return imageView;
    }
}
