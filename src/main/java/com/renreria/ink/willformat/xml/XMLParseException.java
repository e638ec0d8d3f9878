package com.renreria.ink.willformat.xml;

/**
 * Thrown when an XML node or attribute of a WILL part cannot be parsed or built.
 */
public class XMLParseException extends Exception {

    public XMLParseException(String message) {
        super(message);
    }
}
