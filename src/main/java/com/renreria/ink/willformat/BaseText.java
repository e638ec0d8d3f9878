/*
 * Models a text element that holds per-character x and y coordinate lists, an optional title and
 * description, a text length, font properties, and fill, stroke and transform aspects. Fill,
 * stroke and transform state live in three helper objects. The FillColorable, StrokeColorable and
 * Transformable methods forward to those helpers, and the helpers also parse and write their own
 * attributes. parseNodeProperties reads XML attributes into the fields and setNodeProperties
 * writes the same fields back, so a new property has to be added to both. The fluent methods call
 * the plain setters and return this cast to T, so a chain of calls keeps the subclass type.
 */
package com.renreria.ink.willformat;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.FillColorable;
import com.renreria.ink.willformat.aspects.FontStyle;
import com.renreria.ink.willformat.aspects.FontWeight;
import com.renreria.ink.willformat.aspects.StrokeColorable;
import com.renreria.ink.willformat.aspects.TextDecoration;
import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.FillColorableImpl;
import com.renreria.ink.willformat.aspects.impl.StrokeColorableImpl;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The fluent methods cast this to T without a check, so a subclass must name itself as T (for
 * example X extends BaseText<X>). Otherwise the value a chained call returns has the wrong type
 * where the caller uses it.
 */
abstract public class BaseText<T extends BaseText<?>> extends BaseElement<BaseText<?>> implements FillColorable, StrokeColorable, Transformable {

    /**
     * One static list is shared by every instance and every subclass and is filled once in the
     * static block. getSupportedChildNodes hands out this same list, so adding to it changes the
     * allowed children for all text elements.
     */
    private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();
    static {
        supportedChildren.add(TextSpan.class);
        supportedChildren.add(TextNode.class);
    }

    /**
     * Null means the attribute is unset, and getX and getY then report NaN.
     */
    private float[] x, y;
    private String desc, title;
    /**
     * NaN marks the length as unset; parsing overwrites it only when the attribute is present.
     */
    private float textLength = Float.NaN;
    /**
     * The first entry is what getFont returns; a null or empty array makes getFont return null.
     */
    private String[] fontFamily;
    private float fontSize = Float.NaN;
    private FontStyle fontStyle;
    private TextDecoration textDecoration;
    private FontWeight fontWeight;

    /**
     * These three objects own all fill, stroke and transform state, and the interface methods
     * below only forward to them.
     */
    private FillColorableImpl fillNatureImpl = new FillColorableImpl();
    private StrokeColorableImpl strokeNatureImpl = new StrokeColorableImpl();
    private TransformNatureImpl transformNatureImpl = new TransformNatureImpl();

    public BaseText(WillDocument document) {
        super(document);
    }

    public BaseText(WillDocument document, Node textElement) throws XMLParseException {
        super(document, textElement);
    }

    /**
     * Sets default fill color.
     * @param color fill color
     */
    public T fillColor(int color) {
        setFillColor(color);
        // The cast is unchecked and is correct only when T is the runtime class of this object.
        return (T)this;
    }

    /**
     * Sets fill color with 8bit per channel RGB format.
     * @param color fill color
     */
    public T fillColorRGB(int color) {
        setFillColorRGB(color);
        return (T)this;
    }

    /**
     * Sets fill opacity (0-100)
     * @param opacity fill opacity in percent
     */
    public T fillOpacity(int opacity) {
        setFillOpacity(opacity);
        return (T)this;
    }

    /**
     * Sets font family as string.
     *
     * @param family font family string.
     */
    public T font(String family) {
        setFont(family);
        return (T)this;
    }

    /**
     * Sets font size.
     *
     * @param size font size in length units
     */
    public T fontSize(float size) {
        // Writes the field directly, because this class has no public setter for font size.
        this.fontSize = size;
        return (T)this;
    }

    /**
     * Sets font style attribute
     * @param style font-style attribute value
     */
    public T fontStyle(FontStyle style) {
        setFontStyle(style);
        return (T)this;
    }

    /**
     * Sets fonst weight property.
     * @param weight font weight
     */
    public T fontWeight(FontWeight weight) {
        setFontWeight(weight);
        return (T)this;
    }

    /**
     * Sets list of font-familyes for this text.
     * @param fontFamilyes font-family list
     */
    public T fontfamily(String[] fontFamilyes) {
        setFontFamily(fontFamilyes);
        return (T)this;
    }

    /**
     * @see FillColorable#getFillColor()
     */
    @Override
    public int getFillColor() {
        return fillNatureImpl.getFillColor();
    }

    /**
     * @see FillColorable#getFillColorRGB()
     */
    @Override
    public int getFillColorRGB() {
        return fillNatureImpl.getFillColorRGB();
    }

    /**
     * @see FillColorable#getFillOpacity()
     */
    @Override
    public int getFillOpacity() {
        return fillNatureImpl.getFillOpacity();
    }

    /**
     * @return first font-family attribute
     */
    public String getFont() {
        // Example: {"Arial", "serif"} gives "Arial", while null or {} gives null.
        return fontFamily!=null && fontFamily.length > 0 ? fontFamily [0] : null;
    }

    /**
     *
     * @return list of font-family attributes
     */
    public String[] getFontFamily() {
        // Returns the stored array itself, so changing its entries changes this element's font
        // list.
        return fontFamily;
    }

    /**
     * @return font size in length units
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * @return font-style property
     */
    public FontStyle getFontStyle() {
        return fontStyle;
    }

    /**
     * @return font weight property
     */
    public FontWeight getFontWeight() {
        return fontWeight;
    }

    /**
     * @see com.renreria.ink.willformat.aspects.StrokeColorable#getStrokeColor()
     */
    @Override
    public int getStrokeColor() {
        return strokeNatureImpl.getStrokeColor();
    }

    /**
     * @see com.renreria.ink.willformat.aspects.StrokeColorable#getStrokeColorRGB()
     */
    @Override
    public int getStrokeColorRGB() {
        return strokeNatureImpl.getStrokeColorRGB();
    }

    /**
     * @see com.renreria.ink.willformat.aspects.StrokeColorable#getStrokeOpacity()
     */
    @Override
    public int getStrokeOpacity() {
        return strokeNatureImpl.getStrokeOpacity();
    }

    @Override
    public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        // Returns the shared static list itself, not a copy.
        return supportedChildren;
    }

    /**
     * @return text-decoration attribute
     */
    public TextDecoration getTextDecoration() {
        return textDecoration;
    }

    /**
     *
     * @return list of nested child text elements
     */
    public ArrayList<BaseText> getTextNodesRecursively() {
        return findChildrenRecursivlyT(13);
    }
    /**
     * @see com.renreria.ink.willformat.aspects.Transformable#getTransform()
     */
    @Override
    public Matrix getTransform() {
        return transformNatureImpl.getTransform();
    }

    /**
     * @return  first x coordinate in an array
     */
    public float getX () {
        // Only the first coordinate is reported. For x = {10, 20, 30} this returns 10, and a null
        // or empty array gives NaN rather than an exception.
        return x!=null && x.length > 0? x [0] : Float.NaN;
    }

    /**
     * @return first y coordinate in an array
     */
    public float getY () {
        // Same rule as getX, applied to the y list.
        return y!=null && y.length > 0? y [0] : Float.NaN;
    }

    /**
     * @see com.renreria.ink.willformat.aspects.FillColorable#hasFillColor()
     */
    @Override
    public boolean hasFillColor() {
        return fillNatureImpl.hasFillColor();
    }

    /**
     * @see com.renreria.ink.willformat.aspects.FillColorable#hasFillGradient()
     */
    @Override
    public boolean hasFillGradient() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.renreria.ink.willformat.aspects.FillColorable#hasFillOpacity()
     */
    @Override
    public boolean hasFillOpacity() {
        return fillNatureImpl.hasFillOpacity();
    }

    /**
     * @see com.renreria.ink.willformat.aspects.StrokeColorable#hasStrokeColor()
     */
    @Override
    public boolean hasStrokeColor() {
        return strokeNatureImpl.hasStrokeColor();
    }

    /**
     * Fluent form of the inherited setId, returning the subclass type for chaining.
     */
    public T id(String id) {
        setId(id);
        return (T)this;
    }

    @Override
    public void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        // Each attribute is assigned only when present, so fields keep their earlier values (NaN
        // or null) when the XML omits it. Reading and writing both pass document.density, so a
        // round trip uses one density value.
        XMLAttributeValue val = XMLUtils.getAttributeValue(node, "x", 5, 3, document.density);
        if (val!=null)
            x = val.floatArray();

        val = XMLUtils.getAttributeValue(node, "y", 5, 3, document.density);
        if (val!=null)
            y = val.floatArray();

        val = XMLUtils.getAttributeValue(node, "desc", 1, 1, document.density);
        if (val!=null)
            desc = val.strValue;

        val = XMLUtils.getAttributeValue(node, "title", 1, 1, document.density);
        if (val!=null)
            title = val.strValue;

        val = XMLUtils.getAttributeValue(node, "textLength", 3, 3, document.density);
        if (val!=null)
            textLength = val.floatValue;

        val = XMLUtils.getAttributeValue(node, "font-family", 7, 1, document.density);
        if (val!=null)
            fontFamily = val.stringArray();

        val = XMLUtils.getAttributeValue(node, "font-size", 3, 2, document.density);
        if (val!=null)
            fontSize = val.floatValue;

        // These three attributes go through the inherited getAttributeValue and are mapped to an
        // enum by that enum's lookup method. What an unrecognised string maps to depends on that
        // lookup.
        val = getAttributeValue(node, "font-style", 1, 1);
        if (val!=null)
            fontStyle = FontStyle.getFontStyle(val.strValue);

        val = getAttributeValue(node, "text-decoration", 1, 1);
        if (val!=null)
            textDecoration = TextDecoration.getTextDecoration(val.strValue);

        val = getAttributeValue(node, "font-weight", 1, 1);
        if (val!=null)
            fontWeight = FontWeight.getFontWeight(val.strValue);

        // The helper objects parse the aspect attributes last, after the text's own attributes.
        fillNatureImpl.parseAttributes(node, document.density);
        strokeNatureImpl.parseAttributes(node, document.density);
        transformNatureImpl.parseAttributes(node, document.density);
    }

    /**
     * @see FillColorable#setFillColor(int)
     */
    @Override
    public void setFillColor(int fillColor) {
        fillNatureImpl.setFillColor(fillColor);
    }

    /**
     * @see com.renreria.ink.willformat.aspects.FillColorable#setFillColorRGB(int)
     */
    @Override
    public void setFillColorRGB(int fillColor) {
        fillNatureImpl.setFillColorRGB(fillColor);
    }

    /**
     * @see com.renreria.ink.willformat.aspects.FillColorable#setFillOpacity(int)
     */
    @Override
    public void setFillOpacity(int opacity) {
        fillNatureImpl.setFillOpacity(opacity);
    }
    /**
     * Sets first font familye.
     * @param font font family string
     */
    public void setFont(String font) {
        // Replaces the whole family list with a one-entry array, so any fallback families set
        // earlier are dropped.
        this.fontFamily = new String[] {font};
    }

    /**
     * Sets list of fonts family attributes.
     * @param fontFamily list of font-family attributes
     */
    public void setFontFamily(String[] fontFamily) {
        // Stores the caller's array without copying it.
        this.fontFamily = fontFamily;
    }

    /**
     * Sets font style property.
     * @param fontStyle font style
     */
    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Sets font weight property
     * @param weight font weight
     */
    public void setFontWeight(FontWeight weight) {
        this.fontWeight = weight;
    }

    @Override
    public void setNodeProperties(Document ownerDocument, Node node) throws XMLParseException  {
        // The cast assumes the node is an Element; any other node type throws ClassCastException
        // here.
        Element element = (Element)node;

        // Coordinates and lengths are converted with document.density, matching the parse path.
        XMLUtils.setAttributeValue(ownerDocument, element, "x", XMLUtils.getListOfCoordinatesValue(x, document.density));
        XMLUtils.setAttributeValue(ownerDocument, element, "y", XMLUtils.getListOfCoordinatesValue(y, document.density));
        XMLUtils.setAttributeValue(ownerDocument, element, "title", title);
        XMLUtils.setAttributeValue(ownerDocument, element, "desc", desc);
        XMLUtils.setAttributeValue(ownerDocument, element, "textLength", XMLUtils.getLengthValue(textLength, document.density));
        XMLUtils.setAttributeValue(ownerDocument, element, "font-family", XMLUtils.getListOfStringsValue(fontFamily));
        XMLUtils.setAttributeValue(ownerDocument, element, "font-size", XMLUtils.getLengthValue(fontSize, document.density, "px"));
        // Enum attributes are written only when set, so an unset style, weight or decoration
        // produces no attribute at all.
        if (fontStyle != null)
            XMLUtils.setAttributeValue(ownerDocument, element, "font-style", fontStyle.getStyle());
        if (fontWeight != null)
            XMLUtils.setAttributeValue(ownerDocument, element, "font-weight", fontWeight.getWeight());
        if (textDecoration!=null)
            XMLUtils.setAttributeValue(ownerDocument, element, "text-decoration", textDecoration.getTextDecoration());

        // The helpers write the aspect attributes after the text's own ones, mirroring the parse
        // order.
        fillNatureImpl.setAttributes(ownerDocument, element, document.density);
        strokeNatureImpl.setAttributes(ownerDocument, element, document.density);
        transformNatureImpl.setAttributes(ownerDocument, element, document.density);
    }

    /**
     * @see StrokeColorable#setStrokeColor(int)
     */
    @Override
    public void setStrokeColor(int strokeColor) {
        strokeNatureImpl.setStrokeColor(strokeColor);
    }

    /**
     * @see StrokeColorable#setStrokeColorRGB(int)
     */
    @Override
    public void setStrokeColorRGB(int strokeColor) {
        strokeNatureImpl.setStrokeColorRGB(strokeColor);
    }

    /**
     * @see com.renreria.ink.willformat.aspects.StrokeColorable#setStrokeOpacity(int)
     */
    @Override
    public void setStrokeOpacity(int opacity) {
        strokeNatureImpl.setStrokeOpacity(opacity);
    }

    /**
     * Sets text decoration property.
     *
     * @param textDecoration text decoration attribute
     */
    public void setTextDecoration(TextDecoration textDecoration) {
        this.textDecoration = textDecoration;
    }

    @Override
    public void setTransform(Matrix transform) {
        transformNatureImpl.setTransform(transform);
    }

    /**
     * Sets x coordinates for each child character of this text element
     * @param x x coordinates of text characters (1 value can be used for all characters)
     */
    public void setX(float[] x) {
        // Keeps the array by reference, so later changes to the caller's array change this
        // element's coordinates.
        this.x = x;
    }

    /**
     * Sets y coordinates for each child character of this text element
     * @param y y coordinates of text characters (1 values can be used for all characters)
     */
    public void setY(float[] y) {
        this.y = y;
    }

    public T strokeColor(int color) {
        setStrokeColor(color);
        return (T)this;
    }

    public T strokeColorRGB(int color) {
        setStrokeColorRGB(color);
        return (T)this;
    }

    public T strokeOpacity(int opacity) {
        setStrokeOpacity(opacity);
        return (T)this;
    }

    public T textDecoration(TextDecoration textDecoration) {
        setTextDecoration(textDecoration);
        return (T)this;
    }

    public T transform(Matrix matrix) {
        setTransform(matrix);
        return (T)this;
    }
    /**
     * The single-value overloads wrap the number in a one-element array, so any earlier
     * per-character list is replaced.
     */
    public T x(float x) {
        setX(x);
        return (T)this;
    }
    public T y(float y) {
        setY(y);
        return (T)this;
    }

    /**
     * Example: setX(5f) stores {5}, discarding an earlier {1, 2, 3}, and getX then returns 5.
     */
    public void setX(float x) {
        this.x = new float[]{x};
    }
    public void setY(float y) {
        this.y = new float[]{y};
    }
    public T x(float [] x) {
        setX(x);
        return (T)this;
    }
    public T y(float [] y) {
        setY(y);
        return (T)this;
    }
}
