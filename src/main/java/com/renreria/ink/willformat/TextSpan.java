package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * svg tspan element with getType 4. Font and fill attributes come from BaseText.
 */
public class TextSpan extends BaseText<TextSpan> {

	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.). Some methods
	 * requires to pass them for identify them in their children.
	 * <p> This constructor must be called to be able to create structure of WILL {@link WillDocument}.
	 */
	public TextSpan(WillDocument doc) {
		super(doc);
	}
	
	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.).. 
	 * <br> {@link BaseNode} objects representing XML DOM objects. These objects must be inserted in XMLParser to store serialized WILL document.
	 * @param doc is instance of {@link WillDocument} object that is parent of this object.
	 * @param node is {@link Node} that is creating DSL object.
	 * @throws XMLParseException
	 */
	public TextSpan(WillDocument doc, Node node) throws XMLParseException {
		super(doc, node);
	}
	
	@Override
	public Node createNodeModel(Document doc) throws XMLParseException {
		// The element is created empty; its attributes and child nodes are added separately.
		return doc.createElement(this.getW3cNodeName());
	}


	@Override
	public int getType() {
		return 4;
	}

	@Override
	public String getW3cNodeName() {
		return "tspan";
	}

}
