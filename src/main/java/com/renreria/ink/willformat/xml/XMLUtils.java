package com.renreria.ink.willformat.xml;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.renreria.ink.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Utility class for basic XML manipulations
 */
public class XMLUtils {

    public static final String ELEMENT_RECT = "rect";
    public static final String ELEMENT_DEFS = "defs";
    public static final String ELEMENT_ELLIPSE = "ellipse";
    public static final String ELEMENT_GROUP = "g";
    public static final String ELEMENT_SVG = "svg";
    public static final String ELEMENT_CIRCLE = "circle";
    public static final String ELEMENT_IMAGE = "image";
    public static final String ELEMENT_TEXT = "text";
    public static final String ELEMENT_TSPAN = "tspan";
    public static final String ELEMENT_VIEW = "view";
    public static final String ELEMENT_LINE = "line";
    public static final String ELEMENT_PATTERN = "pattern";

    /**
     * This is the DOM node name shared by all text nodes, for use with getChildNodeByName.
     */
    public static final String NODE_TEXT = "#text";

    public static final String ATTR_TITLE = "title";
    public static final String ATTR_DESC = "desc";
    public static final String ATTR_ID = "id";
    public static final String ATTR_PATTERN_UNITS = "patternUnits";
    public static final String ATTR_CX = "cx";
    public static final String ATTR_CY = "cy";
    public static final String ATTR_R = "r";
    public static final String ATTR_RID = "r:id";
    public static final String ATTR_D = "d";
    public static final String ATTR_RX = "rx";
    public static final String ATTR_RY = "ry";
    public static final String ATTR_X = "x";
    public static final String ATTR_Y = "y";
    public static final String ATTR_WIDTH = "width";
    public static final String ATTR_HEIGHT = "height";
    public static final String ATTR_XLINK_HREF = "xlink:href";
    public static final String ATTR_FONT_FAMILY = "font-family";
    public static final String ATTR_FILL = "fill";
    public static final String ATTR_FONT_STYLE = "font-style";
    public static final String ATTR_FONT_WEIGHT = "font-weight";
    public static final String ATTR_FONT_SIZE = "font-size";
    public static final String ATTR_TEXT_DECORATION = "text-decoration";
    public static final String ATTR_STROKE = "stroke";
    public static final String ATTR_FILL_OPACITY = "fill-opacity";
    public static final String ATTR_STROKE_OPACITY = "stroke-opacity";
    public static final String ATTR_TEXT_LENGTH = "textLength";
    public static final String ATTR_DX = "dx";
    public static final String ATTR_DY = "dy";
    public static final String ATTR_LENGTH_ADJUST = "lengthAdjust";
    public static final String ATTR_VIEW_BOX = "viewBox";
    public static final String ATTR_PRESERVE_ASPECT_RATIO = "preserveAspectRatio";
    public static final String ATTR_VIEW_TARGET = "viewTarget";
    public static final String ATTR_TRANSFORM = "transform";
    public static final String ATTR_PATH_LENGTH = "pathLength";
    public static final String ATTR_X1 = "x1";
    public static final String ATTR_Y1 = "y1";
    public static final String ATTR_X2 = "x2";
    public static final String ATTR_Y2 = "y2";

    // attribute values
    public static final String ATTR_VALUE_MATRIX = "matrix";

    public static final String FONT_STYLE_NORMAL = "normal";
    public static final String FONT_STYLE_ITALIC = "italic";

    public static final String FONT_WEIGHT_NORMAL = "normal";
    public static final String FONT_WEIGHT_BOLD = "bold";

    public static final String TEXT_DECORATION_NONE = "none";
    public static final String TEXT_DECORATION_UNDERLINE = "underline";

    private static final Logger logger = new Logger(XMLUtils.class);

    /**
     * The method returns the string representation of the @param matrix.
     * After conversion, only 6 of 9 values will be used, due to SVG matrix requirement (see {@link Matrix documentation}).
     *
     * @param matrix to convert
     * @param targetDPI divisor applied to the translation values
     * @return the converted matrix
     */
    public static String convertToSVGMatrix(Matrix matrix, float targetDPI) {
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuffer sb = new StringBuffer();
        // Values are written in SVG order (scaleX skewY skewX scaleY transX transY), and the
        // perspective row is dropped. Translations are divided by targetDPI: a translation of 192
        // at 96 is written as 2.0, the inverse of the matrix case in getAttributeValue.
        sb.append(values[Matrix.MSCALE_X]).append(" ");
        sb.append(values[Matrix.MSKEW_Y]).append(" ");
        sb.append(values[Matrix.MSKEW_X]).append(" ");
        sb.append(values[Matrix.MSCALE_Y]).append(" ");
        sb.append(values[Matrix.MTRANS_X] / targetDPI).append(" ");
        sb.append(values[Matrix.MTRANS_Y] / targetDPI);
        return sb.toString();
    }

    /**
     * Reads the values of the matrix; nothing is output.
     */
    public static void dumpMatrix(Matrix matrix, String heading) {
        float[] values = new float[9];
        matrix.getValues(values);
    }

    /**
     * Extract the value of a given attribute's name from a node.
     *
     * @param node Node that is parsed.
     * @param name Name of the parsed attribute.
     * @return null if the attribute is missing, or the string value of the attribute.
     */
    public static String getAttributeAsString(Node node, String name) {
        // getAttributes returns null for nodes that are not elements.
        NamedNodeMap map = node.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node n = map.item(i);
            // Comparison uses the qualified node name, ignoring case, with only the requested name
            // trimmed. Prefixed constants such as r:id must therefore match the prefix as written
            // in the file.
            if (n.getNodeName().equalsIgnoreCase(name.trim())) {
                return n.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Extract the value of a given attribute's name from a node. It checks the value's type and its units
     *
     * @param node        Node that is parsed.
     * @param name        Name of the parsed attribute.
     * @param type        Type of the expected value.
     * @param availUnits  Allowed units
     * @param targetDPI The DPI of the target file
     * @return value of the attribute.
     */
    public static XMLAttributeValue getAttributeValue(Node node, String name, int type, int availUnits, float targetDPI) throws XMLParseException {
        XMLAttributeValue attributeValue = null;
        NamedNodeMap map = node.getAttributes();
        if (map != null) {
            for (int i = 0; i < map.getLength(); i++) {
                Attr n = (Attr) map.item(i);
                String value = n.getValue();
                // Only the first attribute whose name matches, ignoring case, is examined, because
                // every branch returns. An unknown type returns null.
                if (n.getNodeName().equalsIgnoreCase(name)) {
                    switch (type) {
                        // The text must hold matrix( and a closing parenthesis, with the closing
                        // one no earlier than the end of matrix(; otherwise the result stays null
                        // rather than an exception being thrown.
                        case 8: // this is matrix value
                            value = trimString(value);
                            int indxStart = value.indexOf("matrix(");
                            int indxEnd = value.lastIndexOf(")");
                            boolean isMatrixValue = (indxStart != -1) && (indxEnd != -1);
                            if (isMatrixValue) {
                                if (indxStart + 7 <= indxEnd) {
                                    String subStr = value.substring(indxStart + 6 + 1, indxEnd);
                                    // Values must be separated by single spaces. Commas or doubled
                                    // spaces give a count other than six, so the result is null. A
                                    // non-numeric item throws NumberFormatException, which is
                                    // unchecked and is not turned into an XMLParseException.
                                    String[] arr = subStr.split(" ");
                                    if (arr.length == 6) {
                                        float[] mVal = new float[6];
                                        for (int j = 0; j < 6; j++) {
                                            mVal[j] = Float.parseFloat(arr[j]);
                                        }
                                        // SVG matrix(a b c d e f) becomes the rows [a c e; b d f;
                                        // 0 0 1], and the translation is multiplied by targetDPI.
                                        // For example, "matrix(1 0 0 1 2 3)" at 96 gives
                                        // translations of 192 and 288. convertToSVGMatrix reverses
                                        // this by dividing.
                                        float[] matrixElements = {mVal[0], mVal[2], mVal[4] * targetDPI,
                                                mVal[1], mVal[3], mVal[5] * targetDPI,
                                                0, 0, 1};
                                        attributeValue = new XMLAttributeValue();
                                        attributeValue.matrix = new Matrix();
                                        attributeValue.matrix.setValues(matrixElements);
                                    }
                                }
                            }
                            return attributeValue;
                        case 9: // color value
                            value = trimString(value);
                            // Color.parseColor throws IllegalArgumentException for text it does
                            // not recognise, and this propagates unchecked to the caller.
                            int color = Color.parseColor(value);
                            attributeValue = new XMLAttributeValue();
                            attributeValue.intValue = color;
                            return attributeValue;
                        case 1: // string value, unitless
                            attributeValue = new XMLAttributeValue();
                            attributeValue.strValue = trimString(value);
                            attributeValue.unit = 1;
                            return attributeValue;
                        case 2: // integer value
                            // NaN tells parseLength to read an integer with no DPI scaling.
                            attributeValue = parseLength(name, value, availUnits, Float.NaN);
                            return attributeValue;
                        case 3:
                        case 4:
                            attributeValue = parseLength(name, value, availUnits, targetDPI);
                            return attributeValue;
                        case 5:
                        case 6:
                        case 7: // comma separated list; 7 holds strings, the others lengths
                            // An empty value still yields one element. For lengths, that empty
                            // element fails to parse and throws XMLParseException; type 7 stores
                            // an empty string.
                            String[] arr = value.split(",");
                            attributeValue = new XMLAttributeValue();
                            attributeValue.type = type;
                            attributeValue.array = new XMLAttributeValue[arr.length];
                            for (int j = 0; j < arr.length; j++) {
                                if (type == 7) {
                                    attributeValue.array[j] = new XMLAttributeValue();
                                    attributeValue.array[j].strValue = arr[j].trim();
                                } else {
                                    attributeValue.array[j] = parseLength(name, arr[j].trim(), availUnits, targetDPI);
                                }
                            }
                            return attributeValue;
                        default:
                            return attributeValue;
                    }
                }
            }
        }
        return attributeValue;
    }

    /**
     * Get child node from a node by its name and child node's id.
     *
     * @param node            Node from which the child will be get.
     * @param childNodeName   Name of the child node.
     * @param requiredIDValue Id of the child node.
     * @return null if the child node is missing, the child node otherwise.
     */
    public static Node getChildElementByNameAndId(Node node, String childNodeName, String requiredIDValue) {
        Node childNode = null;
        for (int j = 0; j < node.getChildNodes().getLength(); j++) {
            Node n = node.getChildNodes().item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (childNodeName.equals(n.getNodeName())) {
                    // Element names are compared with exact case, but the id attribute name is
                    // matched ignoring case. requiredIDValue must not be null. Only direct
                    // children are searched.
                    String actualIDValue = XMLUtils.getAttributeAsString(n, XMLUtils.ATTR_ID);
                    if (requiredIDValue.equals(actualIDValue)) {
                        childNode = n;
                        break;
                    }
                }
            }
        }
        return childNode;
    }

    /**
     * Extract the first child node of a node by its name.
     *
     * @param node     Node from which the child will be get.
     * @param nodeName Name of the desired node.
     * @return null if the child node is missing, the child node otherwise.
     */
    public static Node getChildNodeByName(Node node, String nodeName) {
        return getChildNodeByName(node, -1, nodeName);
    }

    /**
     * Extract the first child node of a node, based on its type (text, element , attribute etc.)
     *
     * @param node     Node from which the child will be get.
     * @param nodeType Type of the desired node, or -1 for any type.
     * @param nodeName Name of the desired node.
     * @return null if the child node is missing, the child node otherwise.
     */
    public static Node getChildNodeByName(Node node, int nodeType, String nodeName) {
        for (int j = 0; j < node.getChildNodes().getLength(); j++) {
            Node n = node.getChildNodes().item(j);
            // -1 accepts any node type. With NODE_TEXT, this lets a caller fetch the first text
            // child.
            if ((nodeType == -1) || (nodeType == n.getNodeType())) {
                if (nodeName.equals(n.getNodeName())) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Extract the default XML document model (Document Object Model) from a file.
     *
     * @param xmlFile XML file from which the document will be extracted.
     * @return the document part of the XML file
     * @throws ParserConfigurationException Specific to XML parsing issues
     * @throws SAXException                 Specific to XML parsing issues
     * @throws IOException                  IO problem
     */
    public static Document getDOM(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        InputStream is = new FileInputStream(xmlFile);
        try {
            return getDOM(is);
        } finally {
            is.close();
        }
    }

    /**
     * Returns the length in user units, without unit specified
     *
     * @param length      The length value
     * @param scaleFactor The scale factor which will be applied
     * @return The value of the length
     */
    public static String getLengthValue(float length, float scaleFactor) {
        // The empty suffix gives a bare number in user units.
        return getLengthValue(length, scaleFactor, "");
    }

    /**
     * Returns the list x,y of coordinates
     *
     * @param pointsValues Array of values.
     * @param scaleFactor  The scale factor which will be applied for every value
     * @return The list of coordinates as a String, or null if the array is empty or null
     */
    public static String getListOfCoordinatesValue(float[] pointsValues, float scaleFactor) {
        if (pointsValues == null || pointsValues.length == 0) {
            return null;
        }
        String str = "";
        for (int i = 0; i < pointsValues.length; i++) {
            // Each value is divided by scaleFactor with float division, so a factor of 0 yields
            // Infinity or NaN in the text instead of throwing. For example, {10, 20} with 2 gives
            // "5.0, 10.0".
            str = str + pointsValues[i] / scaleFactor;
            if (i < pointsValues.length - 1) {
                str = str + ", ";
            }
        }
        return str;
    }

    /**
     * Returns the list of string values in SVG format.
     *
     * @param stringValues Array of values.
     * @return The list of strings in SVG format or null if the array is empty or null
     */
    public static String getListOfStringsValue(String[] stringValues) {
        if (stringValues == null || stringValues.length == 0) {
            return null;
        }
        String str = "";
        for (int i = 0; i < stringValues.length; i++) {
            str = str + stringValues[i];
            if (i < stringValues.length - 1) {
                str = str + ", ";
            }
        }
        return str;
    }


    /**
     * Returns the opacity value between 0 and 1.0 from alpha variable between 0 and 255
     *
     * @param alpha Integer alpha
     * @return The opacity value of the same alpha
     */
    public static String getOpacityValue(int alpha) {
        // The result is not clamped. For example, 128 gives "0.5019608", 255 gives "1.0" and 510
        // gives "2.0".
        return "" + (float) alpha / 255.0f;
    }

    /**
     * Returns a color value in the valid format for SVG(#RRGGBB)
     *
     * @param color The color value as it is defined in Color.java class from SDK
     * @return The RGB color value in the SVG format
     */
    public static String getPaintValue(int color) {
        // Alpha is discarded and the value is zero-padded to six hex digits. For example,
        // 0x80FF0000 gives "#FF0000" and 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Returns the text contained by a child element of a node.
     *
     * @param node     Parents node for which the text value will be returned.
     * @param nodeName The child element containing the text value to be returned. If none is found, null will be returned
     * @return null if there isn't such a child element / the trimmed text of the first matching child element
     */
    public static String getTextContentByNodeName(Node node, String nodeName) {
        // Only element children count. getTextContent joins all descendant text, which is then
        // trimmed.
        Node textNode = getChildNodeByName(node, Node.ELEMENT_NODE, nodeName);
        return textNode == null || textNode.getTextContent() == null ? null : textNode.getTextContent().trim();
    }

    /**
     * Parses a length value.
     *
     * @param sourceValue     The value in the source file
     * @param attributeName   The parsed attribute name
     * @param availableUnits  The available units for that attribute defined by its configuration (1 is unitless)
     * @param targetDPI The DPI of the target file (NaN to parse the value as an integer)
     * @return A XMLAttributeValue instance
     * @throws com.renreria.ink.willformat.xml.XMLParseException Wrong value / unsupported unit etc.
     */
    public static XMLAttributeValue parseLength(String attributeName, String sourceValue, int availableUnits, float targetDPI) throws XMLParseException {
        XMLAttributeValue attributeValue = new XMLAttributeValue();
        int unit = -1;
        String val = null;
        String unitStr = null;
        // The unit starts at the first character that is not a digit, '.', '+', '-' or '|'. For
        // example, "12px" splits into value "12" and unit text "px".
        Pattern p = Pattern.compile("[^\\d|\\.|\\+|\\-]");
        Matcher m = p.matcher(sourceValue);
        boolean hasUnit = m.find();
        if (hasUnit) {
            // The unit text and the value are trimmed only when a unit was found; a value without
            // a unit is passed on as given.
            unitStr = sourceValue.substring(m.start()).trim();
            val = sourceValue.substring(0, m.start()).trim();
        } else {
            val = sourceValue;
        }
        try {
            // NaN selects integer parsing, so "1.5" fails there. Otherwise the number is
            // multiplied by targetDPI, e.g. "2.5" at 96 gives 240.0, before any unit is checked.
            // The unit is only recorded and is never converted.
            if (Float.isNaN(targetDPI)) {
                attributeValue.intValue = Integer.parseInt(val);
            } else {
                attributeValue.floatValue = targetDPI * Float.parseFloat(val);
            }
        } catch (NumberFormatException ex) {
            throw new XMLParseException("Can't parse value: " + val + " for attribute with name " + attributeName + "; Exception: " + ex.getMessage());
        }

        // availableUnits is a bit mask in which bit 1 allows unitless values. A mask of exactly 1
        // accepts only unitless values, and any mask without bit 1 requires a unit.
        if (!hasUnit && (availableUnits & 1) != 1) {
            throw new XMLParseException("Attribute [" + attributeName + "] parse exception: Unitless attribute not allowed, but has been found.");
        } else if (hasUnit && availableUnits == 1) {
            throw new XMLParseException("Attribute [" + attributeName + "] parse exception: Unitless attribute expected, but unit has been found.");
        }

        if (hasUnit) {
            // UNITS_STR and UNITS are read as parallel arrays, matched case-insensitively. The
            // first match wins.
            for (int i = 0; i < XMLAttributeConfig.UNITS_STR.length; i++) {
                final String str = XMLAttributeConfig.UNITS_STR[i];
                if (str.equalsIgnoreCase(unitStr)) {
                    unit = XMLAttributeConfig.UNITS[i];
                    break;
                }
            }
            if (unit == -1) {
                throw new XMLParseException("Attribute [" + attributeName + "] parse exception: Unsupported unit [" + unitStr + "]. ");
            } else if ((availableUnits & unit) != unit) {
                throw new XMLParseException("Attribute [" + attributeName + "] parse exception: The attribute's configuration doesn't allow the unit [" + unitStr + "].");
            }
            attributeValue.unit = unit;
        } else {
            // if m is not matched, then there wasn't found units. Potential unit and value are the same thing
            attributeValue.unit = 1;
        }
        return attributeValue;
    }

    /**
     * Writes a DOM node to a stream.
     *
     * @param stream Output stream
     * @param doc    DOM document.
     * @throws TransformerFactoryConfigurationError If creation of the transformer fails
     * @throws ParserConfigurationException         Specific to XML parsing issues
     * @throws TransformerException                 Issues with writing of XML document
     */
    public static void serializeNode(OutputStream stream, Node doc) throws TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException {
        // The transformer uses its default output settings; no indentation or encoding is set
        // here.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StreamResult result = new StreamResult(stream);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
    }

    /**
     * Writes a DOM document to a file.
     *
     * @param file File to be write in.
     * @param doc  DOM document.
     * @throws TransformerFactoryConfigurationError If creation of the transformer fails
     * @throws ParserConfigurationException         Specific to XML parsing issues
     * @throws TransformerException                 Issues with writing of XML document
     * @throws IOException                          IO problem
     */
    public static void serializeNode(File file, Node doc) throws TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException, IOException {
        // Missing parent directories are created first, because FileOutputStream cannot create
        // them.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        OutputStream stream = new FileOutputStream(file);
        try {
            serializeNode(stream, doc);
        } finally {
            stream.close();
        }
    }

    /**
     * Sets a attribute with value to an element (node).
     *
     * @param node          Source XML document
     * @param nodeElement   Node to add the attribute into.
     * @param attributeName The attribute name
     * @param attributeVal  The attribute value
     */
    public static void setAttributeValue(Document node, Element nodeElement, String attributeName, String attributeVal) {
        // A null value leaves any existing attribute untouched rather than removing it.
        if (attributeVal != null) {
            NamedNodeMap attrs = nodeElement.getAttributes();
            // The attribute is created from the owning Document, because DOM rejects nodes from
            // another document. setNamedItem replaces an attribute with the same name.
            Node attr = node.createAttribute(attributeName);
            attr.setNodeValue(attributeVal);
            attrs.setNamedItem(attr);
        }
    }

    /**
     * Sets a attributes for x, y coordinates and corresponding value to an element (node).
     *
     * @param node       Source XML document
     * @param element    Node to add the coordinates into.
     * @param xAttrName  The x attribute name
     * @param yAttrName  The y attribute name
     * @param point      The point
     * @param targetDPI The DPI of the target file
     */
    public static void setPointAttributesValues(Document node, Element element, String xAttrName, String yAttrName, PointF point, float targetDPI) {
        if (point != null) {
            NamedNodeMap attrs = element.getAttributes();
            Node x = node.createAttribute(xAttrName);
            // Coordinates are multiplied by targetDPI, unlike getLengthValue, which divides. For
            // example, a point at (1.5, 2) with 96 writes "144.0" and "192.0".
            x.setNodeValue(point.x * targetDPI + "");
            attrs.setNamedItem(x);
            Node y = node.createAttribute(yAttrName);
            y.setNodeValue(point.y * targetDPI + "");
            attrs.setNamedItem(y);
        }
    }

    /**
     * Returns string with no spaces
     *
     * @param s String to trim
     * @return s.trim() if {code s} is not {@code null} else null
     */
    public static String trimString(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Returns the length in specified units.
     *
     * @param length      The length in user units (if not any suffix will be added) or in document units (if scaleFactor is not 1.0)
     * @param scaleFactor The scale factor which will be applied
     * @param params      Unit suffix(optional)
     * @return The length in specified units
     */
    public static String getLengthValue(float length, float scaleFactor, String params) {
        // NaN yields null, which setAttributeValue treats as "leave the attribute out".
        if (Float.isNaN(length)) {
            return null;
        }
        // Dividing by scaleFactor undoes the DPI multiplication done when reading. For example,
        // 144 at 96 with suffix "in" gives "1.5in".
        float scaledLength = length / scaleFactor;
        return scaledLength + params;
    }

    /**
     * Extract the default document model (Document Object Model) from an input stream.
     *
     * @param inputStream XML input stream from which the document will be extracted.
     * @return Extracted XML DOM.
     * @throws ParserConfigurationException Specific to XML parsing issues
     * @throws SAXException                 Specific to XML parsing issues
     * @throws IOException                  IO problem
     */
    public static Document getDOM(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Keep external entities and DTDs out of parsing; parsers lacking a feature are left as they are
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is tried on its own so that one the parser lacks does not stop the others
        // from being turned off.
        for (String feature : disabledFeatures) {
            try {
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
            }
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The stream is not closed here, so the caller keeps ownership; the File overload closes
        // its own stream.
        Document doc = db.parse(inputStream);
        return doc;
    }
}
