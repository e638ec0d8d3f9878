/*
 * Holds the document-level metadata of a package part as thirteen nullable public fields, two of
 * them dates, and converts it to and from a small XML file. createFromFile reads a coreProperties
 * element through XMLUtils and feeds each text value into a CorePropertiesBuilder, which turns
 * date strings into Date values. saveToFile goes the other way through asMap, which turns dates
 * back into text with the same UTC pattern. asMap alone decides which fields are written and in
 * what order, and isEmpty relies on it too.
 */
package com.renreria.ink.willformat;

import android.annotation.SuppressLint;

import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CoreProperties {

    public Date created;

    public Date modified;

    public String category;

    public String contentStatus;

    public String creator;

    public String description;

    public String identifier;

    public String language;

    public String lastModifiedBy;

    public String revision;

    public String subject;

    public String title;

    public String version;

    /**
     * Element names are looked up with the builder's PROPERTY_ constants, prefixes included, so a
     * file is read with the same names saveToFile writes. A missing root element throws
     * WILLFormatException. A missing child leaves its field null, because the builder setter is
     * only called on a non-null result. Date text goes through the builder's parser, so a value
     * that does not match yyyy-MM-dd'T'HH:mm:ss'Z' leaves that date null and no exception reaches
     * the caller.
     */
    public static CoreProperties createFromFile(File corePropertiesFile) throws ParserConfigurationException, SAXException ,IOException, WILLFormatException {
        CorePropertiesBuilder coreProperties = new CorePropertiesBuilder();
        Document pprtDOM = XMLUtils.getDOM(corePropertiesFile);
        Node propsNode = XMLUtils.getChildNodeByName(pprtDOM, "coreProperties");
        if (null == propsNode) {
            throw new WILLFormatException("CoreProperties element not found.");
        }
        String categoryStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_CATEGORY);
        if (categoryStr != null) {
            coreProperties.category(categoryStr);
        }
        String contentStatusStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_CONTENT_STATUS);
        if (contentStatusStr != null) {
            coreProperties.contentStatus(contentStatusStr);
        }
        String createdStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_CREATED);
        if (createdStr != null) {
            coreProperties.created(createdStr);
        }
        String creatorStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_CREATOR);
        if (creatorStr != null) {
            coreProperties.creator(creatorStr);
        }
        String descriptionStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_DESCRIPTION);
        if (descriptionStr != null) {
            coreProperties.description(descriptionStr);
        }
        String identifierStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_IDENTIFIER);
        if (identifierStr != null) {
            coreProperties.identifier(identifierStr);
        }
        String languageStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_LANGUAGE);
        if (languageStr != null) {
            coreProperties.language(languageStr);
        }
        String lastModifiedByStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_LAST_MODIFIED_BY);
        if (lastModifiedByStr != null) {
            coreProperties.lastModifiedBy(lastModifiedByStr);
        }
        String modifiedStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_MODIFIED);
        if (modifiedStr != null) {
            coreProperties.modified(modifiedStr);
        }
        String revisionStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_REVISION);
        if (revisionStr != null) {
            coreProperties.revision(revisionStr);
        }
        String subjectStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_SUBJECT);
        if (subjectStr != null) {
            coreProperties.subject(subjectStr);
        }
        String titleStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_TITLE);
        if (titleStr != null) {
            coreProperties.title(titleStr);
        }
        String versionStr = XMLUtils.getTextContentByNodeName(propsNode, CorePropertiesBuilder.PROPERTY_VERSION);
        if (versionStr != null) {
            coreProperties.version(versionStr);
        }
        // The builder is discarded after this call, so the copy that build returns is the only
        // object that holds the parsed values.
        return coreProperties.build();
    }

    /**
     * Returns only the non-null fields, keyed by the same element names that createFromFile reads.
     * The LinkedHashMap keeps insertion order: the two dates come first, then the string fields in
     * the order below, and saveToFile writes elements in exactly that order. An empty string is
     * not null, so it is still included.
     */
    @SuppressLint("SimpleDateFormat")
    public LinkedHashMap<String, String> asMap() {
        // This pattern matches CorePropertiesBuilder.ISO8601DateFormat, so a written date parses
        // back there. The 'Z' is quoted literal text, so both format and parse use UTC. For
        // example, an instant at 10:20:30 UTC is written as "...T10:20:30Z".
        // A new formatter is made on every call, so no formatter state is shared between calls.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        if (null != created) {
            properties.put(CorePropertiesBuilder.PROPERTY_CREATED, dateFormat.format(created));
        }
        if (null != modified) {
            properties.put(CorePropertiesBuilder.PROPERTY_MODIFIED, dateFormat.format(modified));
        }

        if (null != category) {
            properties.put(CorePropertiesBuilder.PROPERTY_CATEGORY, category);
        }
        if (null != contentStatus) {
            properties.put(CorePropertiesBuilder.PROPERTY_CONTENT_STATUS, contentStatus);
        }
        if (null != creator) {
            properties.put(CorePropertiesBuilder.PROPERTY_CREATOR, creator);
        }
        if (null != description) {
            properties.put(CorePropertiesBuilder.PROPERTY_DESCRIPTION, description);
        }
        if (null != identifier) {
            properties.put(CorePropertiesBuilder.PROPERTY_IDENTIFIER, identifier);
        }
        if (null != language) {
            properties.put(CorePropertiesBuilder.PROPERTY_LANGUAGE, language);
        }
        if (null != lastModifiedBy) {
            properties.put(CorePropertiesBuilder.PROPERTY_LAST_MODIFIED_BY, lastModifiedBy);
        }
        if (null != revision) {
            properties.put(CorePropertiesBuilder.PROPERTY_REVISION, revision);
        }
        if (null != subject) {
            properties.put(CorePropertiesBuilder.PROPERTY_SUBJECT, subject);
        }
        if (null != title) {
            properties.put(CorePropertiesBuilder.PROPERTY_TITLE, title);
        }
        if (null != version) {
            properties.put(CorePropertiesBuilder.PROPERTY_VERSION, version);
        }
        return properties;
    }

    /**
     * True only when every field is null; a field holding an empty string makes the object
     * non-empty, because asMap keeps it.
     */
    public boolean isEmpty() {
        return asMap().size() == 0;
    }

    /**
     * Builds a new DOM from scratch, so the written file holds only what these fields hold and
     * nothing else from any earlier file at that path.
     */
    public void saveToFile(File corePropertiesFile) throws ParserConfigurationException, TransformerFactoryConfigurationError,
            TransformerException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document pprtDOM = dBuilder.newDocument();
        Element propsNode = pprtDOM.createElement("coreProperties");
        pprtDOM.appendChild(propsNode);
        // The root declares the default namespace and the dc, dcterms and xsi prefixes as plain
        // attributes. The child elements are created by prefixed names such as dc:title without
        // namespace-aware calls, so those prefixes only resolve through these declarations.
        XMLUtils.setAttributeValue(pprtDOM, propsNode, CorePropertiesBuilder.XMLNS, CorePropertiesBuilder.NS_OPENXMLFORMATS_COREPROPERTIES);
        XMLUtils.setAttributeValue(pprtDOM, propsNode, CorePropertiesBuilder.XMLNS_DC, CorePropertiesBuilder.NS_PURL_ORG_DC_ELEMENTS);
        XMLUtils.setAttributeValue(pprtDOM, propsNode, CorePropertiesBuilder.XMLNS_DCTERMS, CorePropertiesBuilder.NS_PURL_ORG_DC_TERMS);
        XMLUtils.setAttributeValue(pprtDOM, propsNode, CorePropertiesBuilder.XMLNS_XSI, CorePropertiesBuilder.NS_W3_ORG_XMLSCHEMA_INSTANCE);

        LinkedHashMap<String, String> properties = asMap();
        Set<String> propertyNames = properties.keySet();
        for (String name : propertyNames) {
            String value = properties.get(name);
            Element nd = pprtDOM.createElement(name);
            nd.setTextContent(value);
            // Only the two date elements get the xsi:type attribute with value dcterms:W3CDTF. For
            // example, a title of Sketch becomes a dc:title element whose text is Sketch and which
            // has no attribute.
            if (name.equals(CorePropertiesBuilder.PROPERTY_CREATED) || name.equals(CorePropertiesBuilder.PROPERTY_MODIFIED)) {
                XMLUtils.setAttributeValue(pprtDOM, nd, CorePropertiesBuilder.ATTR_DATE_TYPE, CorePropertiesBuilder.ATTR_VALUE_DCTERMS_W3CDTF);
            }
            propsNode.appendChild(nd);
        }

        XMLUtils.serializeNode(corePropertiesFile, pprtDOM);
    }

    /**
     * Dates are copied into new Date objects because Date is mutable, so calling setTime on the
     * clone's created date leaves this object unchanged. Strings are immutable and are shared as
     * they are. build relies on this, so a returned object shares no Date with its builder or with
     * a caller.
     */
    @Override
    public CoreProperties clone() {
        CoreProperties cloneCoreProperties = new CoreProperties();
        cloneCoreProperties.created = (created != null ? new Date(created.getTime()) : null);
        cloneCoreProperties.modified = (modified != null ? new Date(modified.getTime()) : null);
        cloneCoreProperties.category = category;
        cloneCoreProperties.contentStatus = contentStatus;
        cloneCoreProperties.creator = creator;
        cloneCoreProperties.description = description;
        cloneCoreProperties.identifier = identifier;
        cloneCoreProperties.language = language;
        cloneCoreProperties.lastModifiedBy = lastModifiedBy;
        cloneCoreProperties.revision = revision;
        cloneCoreProperties.subject = subject;
        cloneCoreProperties.title = title;
        cloneCoreProperties.version = version;
        return cloneCoreProperties;
    }
}
