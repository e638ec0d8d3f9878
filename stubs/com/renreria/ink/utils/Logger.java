/*
 * Stand-in for the ink SDK's Logger (the maker's renderer, which can't be had): logcat lines tagged
 * with the class's name, written only when the logger is enabled.
 */
package com.renreria.ink.utils;

import android.util.Log;

public class Logger {

    private final String tag;
    private final boolean enabled;

    public Logger(Class<?> owner) {
        this(owner, false);
    }

    public Logger(Class<?> owner, boolean enabled) {
        this.tag = owner.getSimpleName();
        this.enabled = enabled;
    }

    public void i(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public void d(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
