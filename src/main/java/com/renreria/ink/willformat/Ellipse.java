/*
 * Represents an ellipse shape with centre cx, cy and radii rx, ry, layered on BaseShape, which
 * supplies the common shape handling and the owning document. parseNodeProperties reads the four
 * lengths from a DOM node after the base class has read its own properties, and setNodeProperties
 * writes them back. Both directions convert lengths through document.density. All four values stay
 * NaN until a setter or parsing assigns them.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Ellipse extends BaseShape<Ellipse> {

    /**
     * An unset value stays NaN and is told apart from a real zero with Float.isNaN, since NaN ==
     * NaN is false.
     */
    private float cx = Float.NaN;
    private float cy = Float.NaN;
    private float rx = Float.NaN;
    private float ry = Float.NaN;

    public Ellipse(WillDocument doc) {
        super(doc);
    }

    public Ellipse(WillDocument willDocument, Node nodeModel) throws XMLParseException {
        super(willDocument, nodeModel);
    }

    @Override
    public int getType() {
        // Fixed type code returned by every Ellipse instance.
        return 11;
    }

    @Override
    public String getW3cNodeName() {
        return "ellipse";
    }

    public Ellipse cx(float cx) {
        this.cx = cx;
        return this;
    }

    public Ellipse cy(float cy) {
        this.cy = cy;
        return this;
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    @Override
    public void parseNodeProperties(Node shapeNode, ArrayList<Part> parseResult) throws XMLParseException, WILLFormatException {
        // Base properties are read first. Then rx, ry, cx and cy are each read with the document's
        // density, and when getAttributeValue returns null the field keeps its current value,
        // which is NaN on a fresh shape.
        super.parseNodeProperties(shapeNode, parseResult);

        XMLAttributeValue attributeValue = XMLUtils.getAttributeValue(shapeNode, "rx", 3, 3, document.density);
        if (attributeValue != null) {
            rx = attributeValue.floatValue;
        }
        attributeValue = XMLUtils.getAttributeValue(shapeNode, "ry", 3, 3, document.density);
        if (attributeValue != null) {
            ry = attributeValue.floatValue;
        }
        attributeValue = XMLUtils.getAttributeValue(shapeNode, "cx", 3, 3, document.density);
        if (attributeValue != null) {
            cx = attributeValue.floatValue;
        }
        attributeValue = XMLUtils.getAttributeValue(shapeNode, "cy", 3, 3, document.density);
        if (attributeValue != null) {
            cy = attributeValue.floatValue;
        }
    }

    @Override
    public void setNodeProperties(Document w3cDocument, Node nodeModel) throws XMLParseException {
        super.setNodeProperties(w3cDocument, nodeModel);
        Element shapeEl = (Element) nodeModel;

        // All four attributes are written on every call, even when a value is still NaN, and each
        // length is converted with the same document.density that parsing uses.
        XMLUtils.setAttributeValue(w3cDocument, shapeEl, "cx", XMLUtils.getLengthValue(cx, document.density));
        XMLUtils.setAttributeValue(w3cDocument, shapeEl, "cy", XMLUtils.getLengthValue(cy, document.density));
        XMLUtils.setAttributeValue(w3cDocument, shapeEl, "rx", XMLUtils.getLengthValue(rx, document.density));
        XMLUtils.setAttributeValue(w3cDocument, shapeEl, "ry", XMLUtils.getLengthValue(ry, document.density));
    }

    public Ellipse rx(float rx) {
        this.rx = rx;
        return this;
    }

    public Ellipse ry(float ry) {
        this.ry = ry;
        return this;
    }

    @Override
    public Node createNodeModel(Document w3cDocument) throws XMLParseException {
        // Creates a bare ellipse element; setNodeProperties adds its attributes separately.
        return w3cDocument.createElement(getW3cNodeName());
    }
}
