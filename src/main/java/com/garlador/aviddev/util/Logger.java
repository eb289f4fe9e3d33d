package com.garlador.aviddev.util;

import android.util.Log;

public class Logger {

    /**
     * Fixed once at class load and shared by every method; each call checks it before touching
     * Log.
     */
    private static boolean isProd = "prod".equals("prod");

    public static void ERROR(String tag, String message, Throwable th) {
        if (!isProd) {
            Log.e(tag, message, th);
        }
    }

    public static void WARN(String TAG, String msg, Throwable t) {
        if (!isProd) {
            Log.w(TAG, msg, t);
        }
    }

    public static void INFO(String TAG, String msg, Throwable t) {
        if (!isProd) {
            Log.i(TAG, msg, t);
        }
    }

    public static void INFO(String TAG, String msg) {
        if (!isProd) {
            Log.i(TAG, msg, null);
        }
    }

    public static void DEBUG(String TAG, String msg, Throwable t) {
        if (!isProd) {
            Log.d(TAG, msg, t);
        }
    }
}
