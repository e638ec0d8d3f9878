/*
 * Gives rect, circle and ellipse nodes their shared fill, stroke and transform handling, each kept
 * in its own aspect object. Reading hands the DOM node and the document's density to the three
 * aspects; writing sets the id and then lets each aspect write its attributes. T is the concrete
 * shape type, so id can return it for chained calls.
 */
package com.renreria.ink.willformat;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.FillColorableImpl;
import com.renreria.ink.willformat.aspects.impl.StrokeColorableImpl;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A basic SVG shape (rect, circle, ellipse): id, fill, stroke and transform. Shapes take no
 * children.
 */
public abstract class BaseShape<T extends BaseShape<?>> extends BaseElement<T> implements Transformable {

    public FillColorableImpl fillNature = new FillColorableImpl();
    public StrokeColorableImpl strokeNature = new StrokeColorableImpl();
    public TransformNatureImpl transformNature = new TransformNatureImpl();

    public BaseShape(WillDocument document) {
        super(document);
    }

    public BaseShape(WillDocument document, Node node) throws XMLParseException {
        super(document, node);
    }

    /**
     * The cast holds when T is the subclass itself.
     */
    @SuppressWarnings("unchecked")
    public T id(String id) {
        setId(id);
        return (T) this;
    }

    @Override
    public Matrix getTransform() {
        return transformNature.getTransform();
    }

    @Override
    public void setTransform(Matrix transform) {
        transformNature.setTransform(transform);
    }

    /**
     * No child classes: parseNode skips DOM children and add rejects any child.
     */
    @Override
    public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        return null;
    }

    @Override
    public void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        fillNature.parseAttributes(node, document.density);
        strokeNature.parseAttributes(node, document.density);
        transformNature.parseAttributes(node, document.density);
    }

    @Override
    public void setNodeProperties(Document doc, Node node) throws XMLParseException {
        Element element = (Element) node;
        // Attributes are written in a fixed order: id, fill, stroke, transform.
        XMLUtils.setAttributeValue(doc, element, "id", id);
        fillNature.setAttributes(doc, element, document.density);
        strokeNature.setAttributes(doc, element, document.density);
        transformNature.setAttributes(doc, element, document.density);
    }
}
