/*
 * Stand-in for the ink SDK's native library loader (the maker's renderer, which can't be had).
 * There is no native library: the SDK's native methods are answered by the test tree's shadows,
 * so loading only records that it was asked for.
 */
package com.renreria.ink;

public final class WILLLoader {

    private static boolean loaded;

    private WILLLoader() {
    }

    public static synchronized void loadLibrary() {
        loaded = true;
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }
}
