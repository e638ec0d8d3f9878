package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import org.w3c.dom.Node;

/**
 * {@code BaseElement} represents the WILL Document tree node of {@link Node#ELEMENT_NODE} type.
 */
public abstract class BaseElement<T extends BaseElement<?>>  extends BaseNode {

	public BaseElement() {}

	public BaseElement(WillDocument ownerDocument) {
		super(ownerDocument);
	}

	/**
	 * Constructs new {@code BaseElement} related to specific {@link WillDocument} owner document from its {@link Node} element.
	 *
	 * @param ownerDocument Source {@link WillDocument}
	 * @param node Source node
	 * @throws XMLParseException Thrown when source {@code Node} cannot be parsed.
	 */
	public BaseElement(final WillDocument ownerDocument, final Node node) throws XMLParseException {
		// A node that cannot be parsed reaches the caller as XMLParseException.
		super(ownerDocument, node);
	}

	@Override
	public int getW3cNodeType() {
		// Every subclass reports the DOM element type, whatever element it wraps.
		return Node.ELEMENT_NODE;
	}

}
