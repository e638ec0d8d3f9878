package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class View extends BaseElement<View> {

    private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();

    /** View target as specific {@link Group} instance. */
    public Group viewTarget;

    /** {@link View} target id which corresponds to the {@link #getId()} of the targeted view {@link Group}. */
    public String viewTargetId;

    /** Flag indicating whether the {@link View} is bookmarked. */
    private boolean bookmarked;

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public String getW3cNodeName() {
        return "view";
    }

    @Override
    public Node createNodeModel(Document document) throws XMLParseException {
        return document.createElement(getW3cNodeName());
    }

    @Override
    public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        return supportedChildren;
    }

    @Override
    public void parseNodeProperties(Node w3cNode, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        /**
         * id ([0..1]) - is optional
         */

        /**
         * viewTarget ([1..1])
         */
        XMLAttributeValue xmlAttr = getAttributeValue(w3cNode, "viewTarget", 1, 1);
        if (xmlAttr != null)
            viewTargetId = xmlAttr.strValue;

        if (id != null)
            bookmarked = true;
        else
            bookmarked = false;

    }

    @Override
    public void setNodeProperties(Document document, Node w3cNode) throws XMLParseException {
        /**
         * id ([0..1]) - is optional
         */
        Element element = (Element) w3cNode;
        XMLUtils.setAttributeValue(document, element, "id", id);

        /**
         * viewTarget ([1..1])
         */
        if (viewTarget != null) {
            XMLUtils.setAttributeValue(document, element, "viewTarget", viewTarget.id);

            /** Export viewBox attribute of the view element */
            if ((containingSection != null) && (!Float.isNaN(containingSection.getWidth()))
                    && (!Float.isNaN(containingSection.getHeight()))) {
                if (viewTarget != null) {
                    /** Export origin of the view (translation entries of the 3x3 transform matrix) */
                    float[] trMatrix = new float[9];
                    viewTarget.getTransform().getValues(trMatrix);
                    float xTl = trMatrix[2];
                    float yTl = trMatrix[5];

                    /**
                     * Coordinates and dimensions are in display units. Convert from pixel to display units based on the
                     * document pixel density.
                     */
                    xTl = xTl / this.document.density;
                    yTl = yTl / this.document.density;
                    float width = containingSection.getWidth() / this.document.density;
                    float height = containingSection.getHeight() / this.document.density;

                    String viewBoxValue = xTl + " " + yTl + " " + width + " " + height;
                    XMLUtils.setAttributeValue(document, element, "viewBox", viewBoxValue);
                }
            }

        }
    }

    /** Returns viewTarget as {@link Group} object */
    public Group getViewTarget() {
        return viewTarget;
    }

    /** Links specific {@link Group} as <b>viewTarget</b> for this <b>view</b> element. */
    public View viewTarget(Group viewTarget) {
        this.viewTarget = viewTarget;
        return this;
    }

    /**
     * 
     * Sets a id for this <b>view</b> element. In order to set a <b>view</b> as a bookmark a unique id has to be set via
     * this method.
     */
    public View id(String id) {
        setId(id);
        return this;
    }

    public View(WillDocument document) {
        super(document);
    }

    public View(WillDocument document, Node w3cNode) throws XMLParseException {
        super(document, w3cNode);
        this.document = document;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
}
