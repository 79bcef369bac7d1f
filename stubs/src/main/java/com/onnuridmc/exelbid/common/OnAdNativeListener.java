// Stand-in for ExelBid's native ad listener.
package com.onnuridmc.exelbid.common;

public interface OnAdNativeListener {
    void onFailed(ExelBidError error);

    void onShow();

    void onClick();

    void onLoaded();
}
