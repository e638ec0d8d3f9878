package com.renreria.ink.willformat;

/**
 * Thrown when a WILL package is malformed or cannot be read or written.
 */
public class WILLFormatException extends Exception {

    public WILLFormatException(String message) {
        super(message);
    }

    public WILLFormatException(Throwable cause) {
        super(cause);
    }
}
