/*
 * Keeps a stroke colour and opacity that can be set independently, either from SVG attributes or
 * through the setters. A per-part flag makes setAttributes emit only what was set. Opacity is held
 * as 0 to 255 against the attribute's fraction, and it defaults to 255, so an unset opacity reads
 * as opaque in getStrokeColor.
 */
package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.aspects.StrokeColorable;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stroke paint (an RGB colour) and stroke-opacity (an alpha of 0 to 255). The ARGB colour joins
 * both.
 */
public class StrokeColorableImpl implements StrokeColorable {
    private int colorRGB;
    private int opacity = 255;
    private boolean hasColor;
    private boolean hasOpacity;

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue value = XMLUtils.getAttributeValue(node, "stroke", 1, 1, density);
        // Only a '#' value is re-read with type 9 as the colour; anything else leaves hasColor
        // false.
        if (value != null && value.strValue.startsWith("#")) {
            XMLAttributeValue color = XMLUtils.getAttributeValue(node, "stroke", 9, 1, density);
            setStrokeColorRGB(color.intValue);
        }
        value = XMLUtils.getAttributeValue(node, "stroke-opacity", 1, 1, density);
        if (value != null) {
            try {
                // A fraction becomes an alpha, e.g. "1" gives 255 and "0.5" gives 128.
                setStrokeOpacity(Math.round(Float.parseFloat(value.strValue) * 255f));
            } catch (NumberFormatException e) {
                // Unparsable text is reported with the raw value.
                throw new XMLParseException("Can't parse stroke-opacity: " + value.strValue);
            }
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        if (hasColor) {
            XMLUtils.setAttributeValue(doc, element, "stroke", XMLUtils.getPaintValue(colorRGB));
        }
        if (hasOpacity) {
            XMLUtils.setAttributeValue(doc, element, "stroke-opacity", XMLUtils.getOpacityValue(opacity));
        }
    }

    @Override
    public int getStrokeColor() {
        // E.g. opacity 255 and 0x00FF00 give 0xFF00FF00.
        return (opacity << 24) | (colorRGB & 0xFFFFFF);
    }

    @Override
    public int getStrokeColorRGB() {
        return colorRGB;
    }

    @Override
    public int getStrokeOpacity() {
        return opacity;
    }

    @Override
    public boolean hasStrokeColor() {
        return hasColor;
    }

    @Override
    public void setStrokeColor(int color) {
        setStrokeColorRGB(color);
        // >>> gives 0 to 255 even when the top bit is set.
        setStrokeOpacity(color >>> 24);
    }

    @Override
    public void setStrokeColorRGB(int color) {
        // Masked to RGB; alpha is kept only in opacity.
        colorRGB = color & 0xFFFFFF;
        hasColor = true;
    }

    @Override
    public void setStrokeOpacity(int opacity) {
        this.opacity = opacity;
        hasOpacity = true;
    }
}
