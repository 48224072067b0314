package com.veldavik.mobile.pplibrary.utils;

import android.util.Log;

import com.velvedor.Park.CRP.BuildConfig;

/**
 * Logging wrapper over android.util.Log. Calls without a tag log under TAG.
 */
public final class PLog {

    private static final String TAG = "PLog";

    /**
     * Debug builds also print stack traces where callers check this flag.
     */
    public static boolean debug = BuildConfig.DEBUG;

    private PLog() {
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
