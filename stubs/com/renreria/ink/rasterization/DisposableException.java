/*
 * Stand-in for the ink SDK's DisposableException (the maker's renderer, which can't be had).
 */
package com.renreria.ink.rasterization;

public class DisposableException extends RuntimeException {

    public DisposableException(String message) {
        super(message);
    }
}
