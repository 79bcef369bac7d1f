package com.bravotra.android.core.utils;

import android.content.Context;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.logging.BravoTraReport;

/**
 * A Runnable whose throwable never crashes the app: it is logged and handed to BravoTraReport.
 */
public abstract class BravoTraRunnable implements Runnable {
    private final Context mContext;

    public BravoTraRunnable(Context context) {
        mContext = context;
    }

    public abstract void bravoTraRun();

    @Override
    public void run() {
        try {
            bravoTraRun();
        } catch (Throwable t) {
            DLog.e("BravotraSDK", "dbg: ### BravoTraRunnable caught: " + t);
            BravoTraReport.reportCrash(mContext, t);
        }
    }
}
