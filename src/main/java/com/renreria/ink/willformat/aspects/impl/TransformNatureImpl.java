/*
 * Carries an element's transform as a Matrix: parsing takes the matrix that XMLUtils builds for
 * type 8, and writing emits it as "matrix(...)" through convertToSVGMatrix, using density.
 */
package com.renreria.ink.willformat.aspects.impl;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The transform attribute as a matrix; null when the element has none. */
public class TransformNatureImpl implements Transformable {
    private Matrix transform;

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue value = XMLUtils.getAttributeValue(node, "transform", 8, 1, density);
        if (value != null) {
            // The parsed matrix is stored directly; an absent attribute keeps the current one.
            transform = value.matrix;
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        // With no transform, no attribute is written.
        if (transform != null) {
            XMLUtils.setAttributeValue(doc, element, "transform", "matrix(" + XMLUtils.convertToSVGMatrix(transform, density) + ")");
        }
    }

    @Override
    public Matrix getTransform() {
        return transform;
    }

    @Override
    public void setTransform(Matrix transform) {
        // Keeps the caller's reference, so later changes to that Matrix show in what is written.
        this.transform = transform;
    }
}
