// Stand-in for ExelBid's native ad assets.
package com.onnuridmc.exelbid.common;

public enum NativeAsset {
    TITLE, CTATEXT, ICON, MAINIMAGE, DESC
}
