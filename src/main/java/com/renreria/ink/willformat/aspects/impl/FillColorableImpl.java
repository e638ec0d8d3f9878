/*
 * Keeps a fill colour and opacity that can be set separately, by parsing SVG attributes or through
 * the setters. Each of them has its own flag, so setAttributes writes back only what was given.
 * Opacity is stored as 0 to 255, while the attribute holds a fraction. The default of 255 makes
 * getFillColor opaque when no opacity was given.
 */
package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.aspects.FillColorable;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The fill paint (an RGB colour) and fill-opacity (an alpha of 0 to 255). The ARGB colour joins
 * both.
 */
public class FillColorableImpl implements FillColorable {
    private int colorRGB;
    private int opacity = 255;
    private boolean hasColor;
    private boolean hasOpacity;

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue value = XMLUtils.getAttributeValue(node, "fill", 1, 1, density);
        // Only a '#' paint is read as a colour (it is re-read with type 9); other paints such as
        // "none" leave hasColor false.
        if (value != null && value.strValue.startsWith("#")) {
            XMLAttributeValue color = XMLUtils.getAttributeValue(node, "fill", 9, 1, density);
            setFillColorRGB(color.intValue);
        }
        value = XMLUtils.getAttributeValue(node, "fill-opacity", 1, 1, density);
        if (value != null) {
            try {
                // The fraction becomes an alpha: "0.5" gives round(127.5) = 128.
                setFillOpacity(Math.round(Float.parseFloat(value.strValue) * 255f));
            } catch (NumberFormatException e) {
                throw new XMLParseException("Can't parse fill-opacity: " + value.strValue);
            }
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        if (hasColor) {
            XMLUtils.setAttributeValue(doc, element, "fill", XMLUtils.getPaintValue(colorRGB));
        }
        if (hasOpacity) {
            XMLUtils.setAttributeValue(doc, element, "fill-opacity", XMLUtils.getOpacityValue(opacity));
        }
    }

    @Override
    public int getFillColor() {
        // Opacity goes into the top byte: 128 with 0x102030 gives 0x80102030.
        return (opacity << 24) | (colorRGB & 0xFFFFFF);
    }

    @Override
    public int getFillColorRGB() {
        return colorRGB;
    }

    @Override
    public int getFillOpacity() {
        return opacity;
    }

    @Override
    public boolean hasFillColor() {
        return hasColor;
    }

    @Override
    public boolean hasFillGradient() {
        // Fill is modelled only as a flat RGB colour.
        return false;
    }

    @Override
    public boolean hasFillOpacity() {
        return hasOpacity;
    }

    @Override
    public void setFillColor(int color) {
        setFillColorRGB(color);
        // The unsigned shift keeps the alpha in 0 to 255: 0x80FF0000 gives 128, where a signed
        // shift would give a negative value.
        setFillOpacity(color >>> 24);
    }

    @Override
    public void setFillColorRGB(int color) {
        // The top byte is dropped; alpha lives only in opacity.
        colorRGB = color & 0xFFFFFF;
        hasColor = true;
    }

    @Override
    public void setFillOpacity(int opacity) {
        this.opacity = opacity;
        hasOpacity = true;
    }
}
