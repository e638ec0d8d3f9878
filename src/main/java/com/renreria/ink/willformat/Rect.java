package com.renreria.ink.willformat;

import com.renreria.ink.willformat.aspects.Measurable;
import com.renreria.ink.willformat.aspects.Positionable;
import com.renreria.ink.willformat.aspects.impl.MeasurableImpl;
import com.renreria.ink.willformat.aspects.impl.PositionableImpl;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Rect class encapsulates svg rect element.
 */
public class Rect extends BaseShape<Rect> implements Measurable, Positionable {
	
	/**
	 * Contains width and height attributes.
	 */
    public MeasurableImpl rectNature = new MeasurableImpl();
    
    /**
     * Contains x and y attributes.
     */
    public PositionableImpl positionNature = new PositionableImpl();
    
    /**
     * Contains rx attribute defining the radius of the ellipse in X-dimension.
     */
    private float rx = Float.NaN;
    
    /**
     * Contains ry attribute defining the radius of the ellipse in Y-dimension.
     */
    private float ry = Float.NaN;

	/**
     * Creates Document Object Model (DOM) {@code Node} representation of this object.
     *
     * @param doc Representation of HTML or XML document in memory.
     * @return Returned created {@code Node}
     * @throws XMLParseException Throws if can't create {@code Node} or fail to set {@code Node} attributes.
     */
	@Override
	public Node createNodeModel(Document doc) throws XMLParseException {
		// The element is created without attributes; setNodeProperties adds them.
		return doc.createElement(this.getW3cNodeName());
	}
	
	/*************************************
	 ********** INNER DSL **********
	 *************************************/
	
	/**
     * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.). Some methods
     * requires to pass them for identify them in their children.
     * <p> This constructor must be called to be able to create structure of WILL {@link WillDocument}.
     */
	public Rect(WillDocument doc) {
		super(doc);
	}
	
	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.).. 
	 * <br> {@link BaseNode} objects representing XML DOM objects. These objects must be inserted in XMLParser to store serialized WILL document.
	 * @param doc is instance of {@link WillDocument} object that is parent of this object.
	 * @param node is {@link Node} that is creating DSL object.
	 * @throws XMLParseException
	 */
	public Rect(WillDocument doc, Node node) throws XMLParseException {
		super(doc, node);
	}
	
	@Override
	public float getHeight() {
		return rectNature.getHeight();
	}

	@Override
	public float getWidth() {
		return rectNature.getWidth();
	}

	@Override
	public void setHeight(float height) {
		rectNature.setHeight(height);
	}

	@Override
	public void setWidth(float width) {
		rectNature.setWidth(width);
	}
	
	/**
	 * Fluent setter that returns this so calls can be chained; width is delegated to rectNature.
	 */
	public Rect width(float width) {
		this.setWidth(width);
		return this;
	}
	
	public Rect height(float height) {
		this.setHeight(height);
		return this;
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
	
	public Rect x(float x) {
		this.setX(x);
		return this;
	}
	
	public Rect y(float y) {
		this.setY(y);
		return this;
	}

	/**
	 * @return the rx
	 */
	public float getRx() {
		return rx;
	}

	/**
	 * @param rx the rx to set
	 */
	public Rect rx(float rx) {
		// Stored as given. Density conversion happens only when the node is written or parsed.
		this.rx = rx;
		return this;
	}

	/**
	 * @return the ry
	 */
	public float getRy() {
		return ry;
	}

	/**
	 * @param ry the ry to set
	 */
	public Rect ry(float ry) {
		this.ry = ry;
		return this;
	}


	@Override
	public void parseNodeProperties(Node resourceNode, ArrayList<Part> parts)
			throws XMLParseException, WILLFormatException {
		super.parseNodeProperties(resourceNode, parts);
		
		// rx and ry are converted using document.density. A missing attribute leaves the current
		// value, which is NaN unless it was set earlier.
		XMLAttributeValue rx = XMLUtils.getAttributeValue(resourceNode,
				"rx", 3, 3, document.density);
		if (rx != null) {
			this.rx = rx.floatValue;
		}
		
		XMLAttributeValue ry = XMLUtils.getAttributeValue(resourceNode,
				"ry", 3, 3, document.density);
		if (ry != null) {
			this.ry = ry.floatValue;
		}
		
		// Width, height, x and y are parsed after the base properties, from the same node.
		rectNature.parseAttributes(resourceNode, document.density);
		positionNature.parseAttributes(resourceNode, document.density);
	}
	
	@Override
	public void setNodeProperties(Document doc, Node node)
			throws XMLParseException {
		super.setNodeProperties(doc, node);
		Element resourceNode = (Element) node;
		// rx and ry are converted back with the same density used in parseNodeProperties, so a
		// write followed by a parse keeps the values.
		XMLUtils.setAttributeValue(doc, resourceNode, "rx", XMLUtils.getLengthValue(rx, document.density));
		XMLUtils.setAttributeValue(doc, resourceNode, "ry", XMLUtils.getLengthValue(ry, document.density));
		rectNature.setAttributes(doc, resourceNode, document.density);
		positionNature.setAttributes(doc, resourceNode, document.density);
	}

	@Override
	public String getW3cNodeName() {
		return "rect";
	}

	@Override
	public int getType() {
		return 9;
	}
	
	@Override
	public int getW3cNodeType() {
		return Node.ELEMENT_NODE;
	}
	
	/**
	 * Overridden so the chained call keeps the Rect type.
	 */
	@Override
	public Rect id(String id) {
		this.setId(id);
		return this;
	}
}
