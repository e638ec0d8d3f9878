/*
 * Stand-in for the ink SDK's exception type (the maker's renderer, which can't be had).
 */
package com.renreria.ink;

public class WILLException extends RuntimeException {

    public WILLException(String message) {
        super(message);
    }
}
