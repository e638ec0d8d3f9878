/*
 * Stand-in for the ink SDK's RenderingException (the maker's renderer, which can't be had).
 */
package com.renreria.ink.rasterization;

public class RenderingException extends RuntimeException {

    public RenderingException(String message) {
        super(message);
    }
}
