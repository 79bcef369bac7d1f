package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The consent string a consent tool stored, "" when there is none.
 */
public class GDPRConsentString {
    private final String mConsent;

    public GDPRConsentString(Context ctx) {
        mConsent = PreferenceManager.getDefaultSharedPreferences(ctx).getString(GDPRParams.CONSENT_STRING, "");
    }

    @Override
    public String toString() {
        return mConsent;
    }
}
