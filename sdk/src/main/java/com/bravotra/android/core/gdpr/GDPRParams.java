package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The IAB consent values that a consent tool keeps in the app's default SharedPreferences.
 */
public class GDPRParams {
    static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    static final String CONSENT_STRING = "IABConsent_ConsentString";

    /**
     * @return "1" or "0" as the consent tool stored it, or null when unknown
     */
    public static String isSubjectToGDPR(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String value = prefs.getString(SUBJECT_TO_GDPR, null);
        if ("1".equals(value) || "0".equals(value)) {
            return value;
        }
        return null;
    }
}
