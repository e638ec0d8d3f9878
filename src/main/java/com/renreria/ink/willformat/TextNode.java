package com.renreria.ink.willformat;

import android.graphics.Color;

import com.renreria.ink.willformat.aspects.FillColorable;
import com.renreria.ink.willformat.aspects.FontStyle;
import com.renreria.ink.willformat.aspects.FontWeight;
import com.renreria.ink.willformat.aspects.TextDecoration;
import com.renreria.ink.willformat.xml.XMLParseException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Leaf that maps a DOM text node. Fill and font values are resolved from its ancestors.
 */
public class TextNode extends BaseNode {
	
	private String text;
	
	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.). Some methods
	 * requires to pass them for identify them in their children.
	 * <p> This constructor must be called to be able to create structure of WILL {@link WillDocument}.
	 */
	public TextNode(WillDocument doc) {
		super(doc);
	}
	
	/**
	 * <p> WILL {@link WillDocument} is factory for document parts (see sections, drawings, images, etc.).. 
	 * <br> {@link BaseNode} objects representing XML DOM objects. These objects must be inserted in XMLParser to store serialized WILL document.
	 * @param doc is instance of {@link WillDocument} object that is parent of this object.
	 * @param node is {@link Node} that is creating DSL object.
	 * @throws XMLParseException
	 */
	public TextNode(WillDocument doc, Node node) throws XMLParseException {
		super(doc, node);
	}
	
	@Override
	public Node createNodeModel(Document doc) throws XMLParseException {
		// Null or whitespace-only text is rejected when writing, although parsing accepts any text
		// content.
		if (text == null || text.trim().equals("")) {
			throw new XMLParseException("Empty text nodes are not allowed.");
		}
		return doc.createTextNode(text);
	}
	
	/**
	 * @return The unmodified text of text node.
	 */
	public String getText() {
		return text;
	}

	/**
	 * This method looks for closest {@link FillColorable} node in hierarchy and returns it ARGB8 color.
	 * @return
	 */
	public int getFillColor() {
		// Starts from opaque black. The colour comes from the nearest ancestor that has a fill
		// colour.
		int result = Color.BLACK;
		BaseNode closestContainer = this.parentNode;
		float alpha = 1f;
		
		while((closestContainer!=null)&&!(closestContainer instanceof FillColorable && ((FillColorable)closestContainer).hasFillColor())){
			closestContainer = closestContainer.parentNode;
		}
		if(closestContainer!=null){
			result = ((FillColorable)closestContainer).getFillColorRGB();
			
			// Opacity is collected from that ancestor upward, so opacities set below it are
			// ignored. Values are on a 0–255 scale: 255 and 51 combine to about 0.2, giving alpha
			// near 51.
			while(closestContainer!=null){
				if(closestContainer instanceof FillColorable && ((FillColorable)closestContainer).hasFillOpacity()){
					float a  = ((FillColorable)closestContainer).getFillOpacity();
					alpha *= a / 255f;
				}
				closestContainer = closestContainer.parentNode;
			}
		}
		// The cast truncates, so a product just under a whole number drops by one.
		result = Color.argb((int)(alpha *255), Color.red(result), Color.green(result), Color.blue(result));
		return result;
	}
	
	/**
	 * This method looks for closest {@link BaseText} node with a font size in hierarchy and returns its font size.
	 * @return
	 */
	public float getFontSize() {
		// Stays NaN when no BaseText ancestor has a font size.
		float result = Float.NaN;
		BaseNode closestContainer = this.parentNode;
		
		while((closestContainer!=null)&&!(closestContainer instanceof BaseText && !Float.isNaN(((BaseText<?>)closestContainer).getFontSize()))){
			closestContainer = closestContainer.parentNode;
		}
		if(closestContainer!=null){
			result = ((BaseText<?>)closestContainer).getFontSize();
		}
		
		return result;
	}
	
	/**
	 * This method looks for closest {@link FontStyle} node in hierarchy and returns it.
	 * @return
	 */
	public FontStyle getFontStyle() {
		// NORMAL unless some BaseText ancestor has a non-null style.
		FontStyle result = FontStyle.NORMAL;
		BaseNode closestContainer = this.parentNode;

		while((closestContainer!=null)&&!(closestContainer instanceof BaseText && ((BaseText<?>)closestContainer).getFontStyle()!=null)){
			closestContainer = closestContainer.parentNode;
		}
		if(closestContainer!=null){
			result = ((BaseText<?>)closestContainer).getFontStyle();
		}
		
		return result;
	}
	
	/**
	 * This method looks for closest {@link FontWeight} node in hierarchy and returns it.
	 * @return
	 */
	public FontWeight getFontWeight() {
		FontWeight result = FontWeight.NORMAL;
		BaseNode closestContainer = this.parentNode;

		while((closestContainer!=null)&&!(closestContainer instanceof BaseText && ((BaseText<?>)closestContainer).getFontWeight()!=null)){
			closestContainer = closestContainer.parentNode;
		}
		if(closestContainer!=null){
			result = ((BaseText<?>)closestContainer).getFontWeight();
		}
		
		return result;
	}
	
	/**
	 * This method looks for closest {@link TextDecoration} node in hierarchy and returns it.
	 * @return
	 */
	public TextDecoration getTextDecoration() {
		TextDecoration result = TextDecoration.NONE;
		BaseNode closestContainer = this.parentNode;

		while((closestContainer!=null)&&!(closestContainer instanceof BaseText && ((BaseText<?>)closestContainer).getTextDecoration()!=null)){
			closestContainer = closestContainer.parentNode;
		}
		if(closestContainer!=null){
			result = ((BaseText<?>)closestContainer).getTextDecoration();
		}
		
		return result;
	}
	/**
	 * Set the text string of this text node.
	 * @param textString to assign
	 * @return
	 */
	public TextNode text(String textString) {
		text = textString;
		return this;
	}
	
	@Override
	public ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
		// Returns null rather than an empty list.
		return null; // text node cannot have any children
	}
	
	@Override
	public int getType() {
		return 13;
	}
	
	@Override
	public String getW3cNodeName() {
		return "#text";
	}
	
	@Override
	public int getW3cNodeType() {
		return Node.TEXT_NODE;
	}
	
	@Override
	public void parseNodeProperties(Node resourceNode, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
		// Text is read only from TEXT_NODE nodes; any other node type leaves it unchanged.
		if(resourceNode.getNodeType()==Node.TEXT_NODE){
			text = resourceNode.getTextContent();
		}
	}
	
	@Override
	public void setNodeProperties(Document doc, Node resourceNode) throws XMLParseException {
		//may be empty
	}
}
