/*
 * Models an SVG g element that can hold any BaseElement and carries an optional transform. Its id
 * is read by parseNode and written by setNodeProperties; the transform is read and written through
 * its aspect object with the document's density. The fluent id and transform setters return the
 * group for chaining.
 */
package com.renreria.ink.willformat;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An SVG group (g) of elements with an optional transform. */
public class Group extends BaseElement<Group> implements Transformable {

    /**
     * One static list shared by every Group and returned as is.
     */
    private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();

    static {
        // Since add checks with isInstance, every subclass of BaseElement is accepted.
        supportedChildren.add(BaseElement.class);
    }

    public TransformNatureImpl transformNature = new TransformNatureImpl();

    public Group(WillDocument document) {
        super(document);
    }

    public Group(WillDocument document, Node node) throws XMLParseException {
        super(document, node);
    }

    public Group id(String id) {
        setId(id);
        return this;
    }

    public Group transform(Matrix matrix) {
        setTransform(matrix);
        return this;
    }

    @Override
    public Matrix getTransform() {
        return transformNature.getTransform();
    }

    @Override
    public void setTransform(Matrix transform) {
        transformNature.setTransform(transform);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getW3cNodeName() {
        return "g";
    }

    @Override
    public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        return supportedChildren;
    }

    @Override
    public Node createNodeModel(Document doc) throws XMLParseException {
        return doc.createElement(getW3cNodeName());
    }

    @Override
    public void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        // Only the transform is read here; the id comes from parseNode.
        transformNature.parseAttributes(node, document.density);
    }

    @Override
    public void setNodeProperties(Document doc, Node node) throws XMLParseException {
        Element element = (Element) node;
        XMLUtils.setAttributeValue(doc, element, "id", id);
        transformNature.setAttributes(doc, element, document.density);
    }
}
