// Stand-in for ExelBid's load errors: the one the stand-in's native ad reports.
package com.onnuridmc.exelbid.common;

public enum ExelBidError {
    NO_AD_UNIT_ID
}
