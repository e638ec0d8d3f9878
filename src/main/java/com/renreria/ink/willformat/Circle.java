package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Svg circle model element.
 * @see BaseShape
 * @see BaseElement
 */
public class Circle extends BaseShape<Circle> {

    /**
     * NaN marks an attribute that is unset or was absent from the parsed node.
     */
    private float cx = Float.NaN, cy= Float.NaN, r= Float.NaN;

    /**
     * Creates circle node.
     *
     * @param document WILL document model instance
     * @param circleElement circle xml dom node
     * @throws XMLParseException if parsing of circle parameters failed
     */
    public Circle(WillDocument document, Node circleElement) throws XMLParseException {
        super(document, circleElement);
    }
    @Override
    public Node createNodeModel(Document ownerDocument) throws XMLParseException {
        // Creates a bare element named by getW3cNodeName(), "circle". Attributes are added later
        // by setNodeProperties.
        return ownerDocument.createElement(getW3cNodeName());
    }

    /**
     * Setter for cx
     * @param cx The x coordinate of the center of the circle.
     */
    public Circle cx(float cx) {
        this.cx = cx;
        return this;
    }

    /**
     * Setter for cy
     * @param cy The y coordinate of the center of the circle.
     */
    public Circle cy(float cy) {
        this.cy = cy;
        return this;
    }

    /**
     *
     * @return The x coordinate of the center of the circle, or NaN if not set.
     */
    public float getCx() {
        return cx;
    }

    /**
     *
     * @return The y coordinate of the center of the circle, or NaN if not set.
     */
    public float getCy() {
        return cy;
    }

    /**
     *
     * @return The radius of the circle, or NaN if not set.
     */
    public float getR() {
        return r;
    }

    @Override
    public void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        // The base shape attributes are parsed first. cx, cy and r are then overwritten only when
        // present, so missing ones keep their NaN or set value.
        super.parseNodeProperties(node, parts);
        XMLAttributeValue val = XMLUtils.getAttributeValue(node, "cx", 3, 3, document.density);
        if (val!=null)
            cx = val.floatValue;
        val = XMLUtils.getAttributeValue(node, "cy", 3, 3, document.density);
        if (val!=null)
            cy = val.floatValue;
        val = XMLUtils.getAttributeValue(node, "r", 3, 3, document.density);
        if (val!=null)
            r = val.floatValue;
    }

    /**
     * Setter for r
     * @param r The radius of the circle.
     */
    public Circle r(float r) {
        this.r = r;
        return this;
    }

    @Override
    public void setNodeProperties(Document ownerDocument, Node node) throws XMLParseException  {
        // Base attributes are written first, then the circle geometry. Each value goes through
        // getLengthValue with the document density.
        super.setNodeProperties(ownerDocument, node);
        Element element = (Element)node;
        XMLUtils.setAttributeValue(ownerDocument, element, "cx", XMLUtils.getLengthValue(cx, document.density));
        XMLUtils.setAttributeValue(ownerDocument, element, "cy", XMLUtils.getLengthValue(cy, document.density));
        XMLUtils.setAttributeValue(ownerDocument, element, "r", XMLUtils.getLengthValue(r, document.density));
    }

    public Circle(WillDocument document) {
        super(document);
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public String getW3cNodeName() {
        return "circle";
    }

    @Override
    public int getW3cNodeType() {
        return Node.ELEMENT_NODE;
    }
}
