package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import java.io.OutputStream;

/**
 * The content of a package part that is written out as its own file.
 */
public interface PartContent {
    void serialize(OutputStream stream) throws WILLFormatException, XMLParseException;
}
