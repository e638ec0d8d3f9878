/*
 * Stand-in for the ink SDK's BitmapException (the maker's renderer, which can't be had).
 */
package com.renreria.ink.rasterization;

public class BitmapException extends RuntimeException {

    public BitmapException(String message) {
        super(message);
    }
}
