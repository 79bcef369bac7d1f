// Stand-in for MoPub's load error codes: the one the stand-in's banner reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_AD_UNIT_ID
}
