package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.aspects.Measurable;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Width and height, read from and written to the width and height attributes. */
public class MeasurableImpl implements Measurable {
    private float width = Float.NaN;
    private float height = Float.NaN;

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue value = XMLUtils.getAttributeValue(node, "width", 3, 3, density);
        if (value != null) {
            width = value.floatValue;
        }
        value = XMLUtils.getAttributeValue(node, "height", 3, 3, density);
        if (value != null) {
            height = value.floatValue;
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        XMLUtils.setAttributeValue(doc, element, "width", XMLUtils.getLengthValue(width, density));
        XMLUtils.setAttributeValue(doc, element, "height", XMLUtils.getLengthValue(height, density));
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public void setHeight(float height) {
        this.height = height;
    }
}
