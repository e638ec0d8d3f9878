/*
 * Models an SVG image element: position, size and transform are kept in three aspect objects, and
 * the picture's bytes live in a package part named by its r:id. Parsing reads the aspects and
 * stores r:id as the relationship id, after which parseNode resolves it to a file data source;
 * getBitmap and getInputStream read from that file. Writing emits id, position, size, transform
 * and r:id in that order. The fluent x, y, width and height setters return the image for chained
 * building.
 */
package com.renreria.ink.willformat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.Measurable;
import com.renreria.ink.willformat.aspects.Positionable;
import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.MeasurableImpl;
import com.renreria.ink.willformat.aspects.impl.PositionableImpl;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An SVG image whose bytes are a media part of the package, named by its r:id. */
public class Image extends BaseElement<Image> implements Measurable, Positionable, Transformable {

    /**
     * Width and height live here and x and y in positionNature; the getters and setters below
     * delegate to them.
     */
    public MeasurableImpl rectNature = new MeasurableImpl();
    public PositionableImpl positionNature = new PositionableImpl();
    public TransformNatureImpl transformNature = new TransformNatureImpl();

    public Image(WillDocument document) {
        super(document);
    }

    public Image(WillDocument document, Node node) throws XMLParseException {
        super(document, node);
    }

    /** Decodes the image data; null when there is none. */
    public Bitmap getBitmap() {
        WillDocument.DataSource source = getDataSource();
        // Decodes the file anew on each call with no caching; BitmapFactory also gives null when
        // the file cannot be decoded.
        return source == null ? null : BitmapFactory.decodeFile(source.file.getAbsolutePath());
    }

    public InputStream getInputStream() throws IOException {
        // Opens a new stream on each call, which the caller must close; it needs a data source to
        // be set.
        return new FileInputStream(getDataSource().file);
    }

    /**
     * e.g. new Image(doc).x(0).y(0).width(100).height(50) builds an image in one expression.
     */
    public Image x(float x) {
        setX(x);
        return this;
    }

    public Image y(float y) {
        setY(y);
        return this;
    }

    public Image width(float width) {
        setWidth(width);
        return this;
    }

    public Image height(float height) {
        setHeight(height);
        return this;
    }

    @Override
    public float getWidth() {
        return rectNature.getWidth();
    }

    @Override
    public float getHeight() {
        return rectNature.getHeight();
    }

    @Override
    public void setWidth(float width) {
        rectNature.setWidth(width);
    }

    @Override
    public void setHeight(float height) {
        rectNature.setHeight(height);
    }

    @Override
    public float getX() {
        return positionNature.getX();
    }

    @Override
    public float getY() {
        return positionNature.getY();
    }

    @Override
    public void setX(float x) {
        positionNature.setX(x);
    }

    @Override
    public void setY(float y) {
        positionNature.setY(y);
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
        return 1;
    }

    @Override
    public String getW3cNodeName() {
        return "image";
    }

    @Override
    public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        // An image takes no children, so parseNode reads none and add rejects any.
        return null;
    }

    @Override
    public Node createNodeModel(Document doc) throws XMLParseException {
        return doc.createElement(getW3cNodeName());
    }

    @Override
    public void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        rectNature.parseAttributes(node, document.density);
        positionNature.parseAttributes(node, document.density);
        transformNature.parseAttributes(node, document.density);
        // Runs after the aspects; the relationship id is taken from the value's strValue.
        XMLAttributeValue relId = XMLUtils.getAttributeValue(node, "r:id", 1, 1, document.density);
        // Without r:id the relationship id stays as it was, and while it is null parseNode
        // resolves no data source.
        if (relId != null) {
            setRelId(relId.strValue);
        }
    }

    @Override
    public void setNodeProperties(Document doc, Node node) throws XMLParseException {
        Element element = (Element) node;
        XMLUtils.setAttributeValue(doc, element, "id", id);
        positionNature.setAttributes(doc, element, document.density);
        rectNature.setAttributes(doc, element, document.density);
        transformNature.setAttributes(doc, element, document.density);
        // Writes the relationship id so the image stays linked to its part.
        XMLUtils.setAttributeValue(doc, element, "r:id", getRelId());
    }
}
