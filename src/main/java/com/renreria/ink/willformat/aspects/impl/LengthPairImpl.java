/*
 * Base for a pair of length attributes: a subclass names the two attributes and maps its getters
 * and setters onto first and second. parseAttributes and setAttributes pass the document density
 * through to XMLUtils.
 */
package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Two lengths, read from and written to the two attributes named. */
public abstract class LengthPairImpl {
    private final String firstName;
    private final String secondName;
    /**
     * NaN marks a length that was never read or set.
     */
    protected float first = Float.NaN;
    protected float second = Float.NaN;

    protected LengthPairImpl(String firstName, String secondName) {
        this.firstName = firstName;
        this.secondName = secondName;
    }

    public void parseAttributes(Node node, float density) throws XMLParseException {
        // A missing attribute keeps the current value, so parsing again only overwrites attributes
        // that are present.
        XMLAttributeValue value = XMLUtils.getAttributeValue(node, firstName, 3, 3, density);
        if (value != null) {
            first = value.floatValue;
        }
        value = XMLUtils.getAttributeValue(node, secondName, 3, 3, density);
        if (value != null) {
            second = value.floatValue;
        }
    }

    /**
     * Both lengths are written every time, with no check for NaN.
     */
    public void setAttributes(Document doc, Element element, float density) {
        XMLUtils.setAttributeValue(doc, element, firstName, XMLUtils.getLengthValue(first, density));
        XMLUtils.setAttributeValue(doc, element, secondName, XMLUtils.getLengthValue(second, density));
    }
}
