/*
 * Maps package part names to content types using the Types XML. createAllContentTypesXML writes a
 * fixed set of Default entries keyed by file extension and Override entries keyed by full part
 * name, and createFromFile reads such a file into two maps. getContentTypeByPartName checks the
 * exact part name against the overrides before falling back to the extension, so an override wins
 * even when its extension also has a default. The constructor is private, so instances come only
 * from createFromFile.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class ContentTypesResolver {

    /**
     * Maps an extension (without the dot) to a content type, filled from Default entries. Keys
     * compare case-sensitively, so "PNG" does not match "png".
     */
    private HashMap<String, String> extensionsMap = new HashMap<String, String>();
    /**
     * Maps a full part name to a content type, filled from Override entries. A lookup must use
     * exactly the same string as the PartName attribute, including any leading slash.
     */
    private HashMap<String, String> overridesMap = new HashMap<String, String>();

    private ContentTypesResolver() {}

    public static void createAllContentTypesXML(File file) throws TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException, IOException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Element types = doc.createElement("Types");
        doc.appendChild(types);
        XMLUtils.setAttributeValue(doc, types, "xmlns", "http://schemas.openxmlformats.org/package/2006/content-types");

        // Both jpg and jpeg are registered, and each maps to image/jpeg.
        Element e = doc.createElement("Default");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "Extension", "rels");
        XMLUtils.setAttributeValue(doc, e, "ContentType", "application/vnd.openxmlformats-package.relationships+xml");

        e = doc.createElement("Default");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "Extension", "svg");
        XMLUtils.setAttributeValue(doc, e, "ContentType", "image/svg+xml");

        e = doc.createElement("Default");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "Extension", "jpg");
        XMLUtils.setAttributeValue(doc, e, "ContentType", "image/jpeg");

        e = doc.createElement("Default");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "Extension", "jpeg");
        XMLUtils.setAttributeValue(doc, e, "ContentType", "image/jpeg");

        e = doc.createElement("Default");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "Extension", "png");
        XMLUtils.setAttributeValue(doc, e, "ContentType", "image/png");

        e = doc.createElement("Default");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "Extension", "protobuf");
        XMLUtils.setAttributeValue(doc, e, "ContentType", "application/vnd.willfileformat.path+protobuf");

        // Override entries bind the fixed part paths from Format, and these take priority over any
        // extension default when the file is read back.
        e = doc.createElement("Override");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "PartName", Format.CORE_PROPERTIES_FILEPATH);
        XMLUtils.setAttributeValue(doc, e, "ContentType", "application/vnd.openxmlformats-package.core-properties+xml");

        e = doc.createElement("Override");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "PartName", Format.EXTENDED_PROPERTIES_FILEPATH);
        XMLUtils.setAttributeValue(doc, e, "ContentType", "application/vnd.willfileformat.extended-properties+xml");

        e = doc.createElement("Override");
        types.appendChild(e);
        XMLUtils.setAttributeValue(doc, e, "PartName", Format.PAINTS_FILEPATH);
        XMLUtils.setAttributeValue(doc, e, "ContentType", "application/vnd.willfileformat.paint+protobuf");

        // The file is written only after the whole tree has been built.
        XMLUtils.serializeNode(file, doc);
    }

    public static ContentTypesResolver createFromFile(File file) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
        Document doc = XMLUtils.getDOM(file);
        ContentTypesResolver resolver = new ContentTypesResolver();

        Node typesElement = XMLUtils.getChildNodeByName(doc, "Types");
        // A document without a Types element is rejected instead of yielding an empty resolver.
        if (typesElement == null) {
            throw new WILLFormatException("Types element not found.");
        }
        // Child nodes other than Default and Override, such as whitespace text nodes, fall through
        // both branches and are skipped.
        for (int i=0; i < typesElement.getChildNodes().getLength(); i++) {
            Node child = typesElement.getChildNodes().item(i);
            if ("Default".equals(child.getNodeName())) {
                String extension = XMLUtils.getAttributeAsString(child, "Extension");
                String contentType = XMLUtils.getAttributeAsString(child, "ContentType");
                // An entry missing either attribute is ignored. A repeated extension or part name
                // overwrites the earlier one, so the last entry wins.
                if (extension != null && contentType != null) {
                    resolver.extensionsMap.put(extension, contentType);
                }
            } else if ("Override".equals(child.getNodeName())) {
                String partName = XMLUtils.getAttributeAsString(child, "PartName");
                String contentType = XMLUtils.getAttributeAsString(child, "ContentType");
                if (partName != null && contentType != null) {
                    resolver.overridesMap.put(partName, contentType);
                }
            }
        }
        return resolver;
    }

    private static String getExtensionFromFilename(String partName) {
        String ext = "";
        int dotLoc = partName.lastIndexOf('.');
        // A dot at index 0 is not treated as a separator: "a.svg" gives "svg", while ".rels" or a
        // name with no dot gives an empty string.
        if (dotLoc > 0) {
            ext = partName.substring(dotLoc + 1);
        }
        return ext;
    }

    public String getContentTypeByPartName(String partName) {
        // first search in overrides
        if (overridesMap.containsKey(partName)) {
            return overridesMap.get(partName);
        }

        // check if there is a default content type
        String extension = getExtensionFromFilename(partName);
        // Example: for "/x/page1.svg" with no override, the extension "svg" is looked up, and with
        // the generated file this returns image/svg+xml. An extension with no Default entry
        // returns null.
        if (extension != null && extensionsMap.containsKey(extension)) {
            return extensionsMap.get(extension);
        }
        return null;
    }
}
