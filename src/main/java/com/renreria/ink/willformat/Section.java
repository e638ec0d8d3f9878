package com.renreria.ink.willformat;

import android.graphics.Bitmap;

import com.renreria.ink.willformat.aspects.Measurable;
import com.renreria.ink.willformat.aspects.impl.MeasurableImpl;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Root svg element of a section. Children must be BaseElement nodes. An optional background image
 * is written as a defs/pattern plus a filled rect.
 */
public class Section extends BaseNode implements PartContent, Measurable{

	public MeasurableImpl rectNature = new MeasurableImpl();

	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.). Some methods
	 * requires to pass them for identify them in their children.
	 * <p> This constructor must be called to be able to create structure of WILL {@link WillDocument}.
	 */
	public Section(WillDocument doc) {
		super(doc);
	}

	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.).. 
	 * <br> {@link BaseNode} objects representing XML DOM objects. These objects must be inserted in XMLParser to store serialized WILL document.
	 * @param doc is instance of {@link WillDocument} object that is parent of this object.
	 * @param xmlDoc is the XML {@link Document} whose svg element is parsed into this object.
	 * @param parts parts of the WILL document used to resolve references.
	 * @throws XMLParseException
	 */
	public Section(WillDocument doc, Document xmlDoc, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
		// The document is set first because parsing reads document.density. Only the first
		// top-level svg element is parsed; without one, no node is set.
		this.setDocument(doc);
		NodeList list = xmlDoc.getChildNodes();
		for(int i = 0; i<list.getLength();i++){
			Node node = list.item(i);
			if(node.getNodeType()==Node.ELEMENT_NODE){
				if(node.getNodeName().equalsIgnoreCase("svg")){
					setNode(node, parts);
					break;
				}
			}
		}
	}

	/**
	 * Override method from BaseNode
	 * @param node
	 * @param parts
	 * @throws XMLParseException
	 * @throws WILLFormatException
	 */
	@Override
	public void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
		rectNature.parseAttributes(node, document.density);

		// A background is recognized only when the full chain is present: a rect with this id and
		// fill "url(#background)", then defs, a pattern with id "background", and an image inside
		// it. If any link is missing, backgroundImage is left unchanged.
		Node rect = XMLUtils.getChildElementByNameAndId(node, "rect", "willfileformat.background.rect");
		
		if (rect != null) {
			String fill = XMLUtils.getAttributeAsString(rect, "fill");
			if ("url(#background)".equals(fill)) {
				Node defs = XMLUtils.getChildNodeByName(node, Node.ELEMENT_NODE, "defs");
				if (defs != null) {
					Node pattern = XMLUtils.getChildElementByNameAndId(defs, "pattern", "background");
					if (pattern != null) {
						Node image = XMLUtils.getChildNodeByName(pattern, "image");
						if (image != null) {
							backgroundImage = new Image(document, image);
							backgroundImage.parseNode(parts);
							backgroundImage.containingSection = this;
							WillDocument.DataSource dataSource;
							try {
								dataSource = resolveDataSource(document, backgroundImage.getRelId() , parts);
								backgroundImage.setDataSource(dataSource);
							} catch (IOException e) {
								// The IOException is rethrown as a WILLFormatException that
								// carries only this message.
								throw new WILLFormatException("Can't resolve background image.");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates Document Object Model (DOM) {@code Node} representation of this {@link Section}.
	 * @param doc Representation of HTML or XML document in memory.
	 * @return Returned created {@code Node}
	 * @throws XMLParseException Throws if can't create {@code Node} or fail to set {@code Node} attributes.
	 */
	@Override
	public Node createNodeModel(Document doc) throws XMLParseException {
		Element svg = doc.createElement(this.getW3cNodeName());
		return svg;
	}

	/*************************************
	********** INNERDSL - API ***********
	*************************************/

	/**
	 * Adds child node to the Section.
	 * @param node - must be children of BaseNode
	 * @return this Section for subsequent method calls.
	 */
	@Override
	public <E extends BaseNode> Section addChild(E node) {
		// containingSection is set before delegating, so the child already refers to this section
		// when it is added.
		node.containingSection = this;
		Section result = (Section) super.addChild(node);
		return result;
	}
	
	@Override
	public <E extends BaseNode> E add(E node) throws UnsupportedOperationException {
		node.containingSection = this;
		E result = super.add(node);
		return result;
	}


	/**
	 * Static list shared by all sections and returned directly by getSupportedChildNodes.
	 */
	private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();

	static {
		supportedChildren.add(BaseElement.class);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public String getId() {
		return this.id;
	}


	public Section id(String id) {
		this.id = id;
		return this;
	}

	@Override
	public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
		return supportedChildren;
	}

	@Override
	public String getW3cNodeName() {
		return "svg";
	}

	@Override
	public int getW3cNodeType() {
		return Node.ELEMENT_NODE;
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
	
	public Section width(float width) {
		this.setWidth(width);
		return this;
	}
	
	public Section height(float height) {
		this.setHeight(height);
		return this;
	}
	
	@Override
	public ArrayList<BaseNode> getChildren() {
		return this.elements;
	}

	@Override
	public void setNodeProperties(Document doc, Node resourceNode) throws XMLParseException {
		
		Element section = (Element) resourceNode;
		// The id and both namespace declarations are written on every call.
		XMLUtils.setAttributeValue(doc, section, "id", id);
		XMLUtils.setAttributeValue(doc, section, "xmlns", "http://www.w3.org/2000/svg");
		XMLUtils.setAttributeValue(doc, section, "xmlns:r", "http://schemas.willfileformat.org/2015/relationships");
		
		rectNature.setAttributes(doc, section, document.density);
		
		// Writes the same structure and ids that parseNodeProperties looks for. Changing an id
		// here stops the background from being found when read back.
		if (hasBackground()) {
			Element defElement = (Element) doc.createElement("defs");
			Element patternElement = (Element) doc.createElement("pattern");
			
			XMLUtils.setAttributeValue(doc, patternElement, "id", "background");
			XMLUtils.setAttributeValue(doc, patternElement, "patternUnits", "userSpaceOnUse");
			XMLUtils.setAttributeValue(doc, patternElement, "width", 
					XMLUtils.getLengthValue(rectNature.getWidth(), document.density));
			XMLUtils.setAttributeValue(doc, patternElement, "height", 
					XMLUtils.getLengthValue(rectNature.getHeight(), document.density));
			
			defElement.appendChild(patternElement);
			section.appendChild(defElement);
			
			Element backgroundImageElement = (Element) backgroundImage.getElementModel(doc);
			
			// "xMidYMid slice" centres the image and crops it to fill the pattern area.
			XMLUtils.setAttributeValue(doc, backgroundImageElement, "preserveAspectRatio", "xMidYMid slice");
			
			patternElement.appendChild(backgroundImageElement);
			
			Element backgroundRectElement = (Element) doc.createElement("rect");
			XMLUtils.setAttributeValue(doc, backgroundRectElement, "id", "willfileformat.background.rect");
			XMLUtils.setAttributeValue(doc, backgroundRectElement, "x", "0");
			XMLUtils.setAttributeValue(doc, backgroundRectElement, "y", "0");
			XMLUtils.setAttributeValue(doc, backgroundRectElement, "width", 
					XMLUtils.getLengthValue(getWidth(), document.density));
			XMLUtils.setAttributeValue(doc, backgroundRectElement, "height", 
					XMLUtils.getLengthValue(getHeight() * findChildren(8).size(), document.density));
			XMLUtils.setAttributeValue(doc, backgroundRectElement, "fill", "url(#background)");
			
			section.appendChild(backgroundRectElement);
		}
	}
	
	public Image backgroundImage;
	
	public Bitmap getBackground() {
		return backgroundImage != null ? backgroundImage.getBitmap() : null;
	}
	
	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public boolean hasBackground() {
		return backgroundImage != null;
	}

	public void setBackground(Bitmap bitmap, ContentType contentType) throws WILLFormatException {
		try {
			setBackgroundImage(document.createImage(bitmap, contentType));
		} catch (IOException e) {
			throw new WILLFormatException(e);
		}
	}
	
	public void setBackgroundImage(Image bgImage) {
		backgroundImage = bgImage;
		// bgImage must not be null, because it is dereferenced here.
		backgroundImage.containingSection = this;
	}

	/**
	 * Builds a new DOM document on each call, with this section's element model as its root.
	 */
	public Document getDOM() throws javax.xml.parsers.ParserConfigurationException,
			DOMException, XMLParseException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder builder = null;
		builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		doc.appendChild(this.getElementModel(doc));
		return doc;
	}

	@Override
	public void serialize(OutputStream stream) throws WILLFormatException,
			DOMException, XMLParseException {

		// Use a Transformer for output
		TransformerFactory factory = null;
		Transformer transformer = null;
		StreamResult result = null;

		try {
			factory = TransformerFactory.newInstance();
			transformer = factory.newTransformer();
			//Getting the node which contains the xml drawing information 
			result = new StreamResult(stream);
			// Every configuration or transform error is rethrown as a WILLFormatException that
			// carries only the message text.
			transformer.transform(new DOMSource(this.getDOM()), result);


		} catch (TransformerConfigurationException e) {
			throw new WILLFormatException(
					"TransformerConfigurationException: " + e.getLocalizedMessage());
		} catch (TransformerFactoryConfigurationError e) {
			throw new WILLFormatException(
					"TransformerFactoryConfigurationError: " + e.getLocalizedMessage());
		} catch (ParserConfigurationException e) {
			throw new WILLFormatException(
					"ParserConfigurationException: " + e.getLocalizedMessage());
		} catch (TransformerException e) {
			throw new WILLFormatException(
					"TransformerException: " + e.getLocalizedMessage());
		}
	}

	public void setDocument(WillDocument document) {
		this.document = document;
		// Propagates the document to every node returned by findChildren(-1), so they use its
		// density and media folder.
		ArrayList<BaseNode> children = this.findChildren(-1);
		for(BaseNode child: children){
			child.document = document;
		}
	}

}
