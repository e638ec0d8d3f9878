package com.renreria.zushi.helpers;

import android.util.Log;

/**
 * Logging of the legacy cloud SDK. Sensitive text (tokens, signatures, response bodies) is
 * written at verbose level only.
 */
public final class InkLog {

    private InkLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void sensitive(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void printStackTrace(Throwable throwable) {
        Log.e("InkLog", Log.getStackTraceString(throwable));
    }
}
