package com.bravotra.android.core;

import android.util.Log;

/**
 * The SDK's log lines. v, d and e are the debug lines; r and release are the lines kept in
 * release builds.
 */
public class DLog {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void r(String tag, String message) {
        Log.i(tag, message);
    }

    public static void release(String tag, String message) {
        Log.i(tag, message);
    }
}
