/*
 * Holds three application-level properties (template, application and application version) and
 * reads or writes them as a Properties XML file. It mirrors CoreProperties with fewer fields and
 * no dates. createFromFile passes the text of each element it finds through an
 * ExtendedPropertiesBuilder. saveToFile writes whatever asMap returns, so asMap decides both which
 * fields are written and their order.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ExtendedProperties {

    public String template;

    public String application;

    public String appVersion;

    /**
     * Throws WILLFormatException when the Properties element is missing. Any absent child leaves
     * its field null, since the builder is only called for non-null text.
     */
    public static ExtendedProperties createFromFile(File extendedPropertiesFile) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
        ExtendedPropertiesBuilder extendedProperties = new ExtendedPropertiesBuilder();
        Document pprtDOM = XMLUtils.getDOM(extendedPropertiesFile);
        Node propsNode = XMLUtils.getChildNodeByName(pprtDOM, "Properties");
        if (null == propsNode) {
            throw new WILLFormatException("Properties element not found.");
        }
        String templateStr = XMLUtils.getTextContentByNodeName(propsNode, ExtendedPropertiesBuilder.PROPERTY_TEMPLATE);
        if (templateStr != null) {
            extendedProperties.template(templateStr);
        }
        String applicationStr = XMLUtils.getTextContentByNodeName(propsNode, ExtendedPropertiesBuilder.PROPERTY_APPLICATION);
        if (applicationStr != null) {
            extendedProperties.application(applicationStr);
        }
        String appVersionStr = XMLUtils.getTextContentByNodeName(propsNode, ExtendedPropertiesBuilder.PROPERTY_APPVERSION);
        if (appVersionStr != null) {
            extendedProperties.appVersion(appVersionStr);
        }
        return extendedProperties.build();
    }

    /**
     * Only non-null fields are included, in the fixed order Template, Application, AppVersion kept
     * by the LinkedHashMap; an empty string still counts as present.
     */
    public LinkedHashMap<String, String> asMap() {
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

        if (null != template) {
            properties.put(ExtendedPropertiesBuilder.PROPERTY_TEMPLATE, template);
        }
        if (null != application) {
            properties.put(ExtendedPropertiesBuilder.PROPERTY_APPLICATION, application);
        }
        if (null != appVersion) {
            properties.put(ExtendedPropertiesBuilder.PROPERTY_APPVERSION, appVersion);
        }
        return properties;
    }

    /**
     * True only when all three fields are null.
     */
    public boolean isEmpty() {
        return asMap().size() == 0;
    }

    public void saveToFile(File extendedPropertiesFile) throws ParserConfigurationException, TransformerFactoryConfigurationError,
            TransformerException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document pprtDOM = dBuilder.newDocument();
        Element propsNode = pprtDOM.createElement("Properties");
        pprtDOM.appendChild(propsNode);
        // Only the default namespace is declared, since none of these element names carries a
        // prefix. For example, an application value of Editor is written as an Application element
        // whose text is Editor.
        XMLUtils.setAttributeValue(pprtDOM, propsNode, ExtendedPropertiesBuilder.XMLNS, ExtendedPropertiesBuilder.NS_WILLFORMAT_EXTENDED_PROPERTIES);

        LinkedHashMap<String, String> properties = asMap();
        Set<String> propertyNames = properties.keySet();
        for (String name : propertyNames) {
            String value = properties.get(name);
            Element nd = pprtDOM.createElement(name);
            nd.setTextContent(value);
            propsNode.appendChild(nd);
        }

        XMLUtils.serializeNode(extendedPropertiesFile, pprtDOM);
    }

    @Override
    public ExtendedProperties clone() {
        ExtendedProperties cloneExtendedProperties = new ExtendedProperties();
        cloneExtendedProperties.template = template;
        cloneExtendedProperties.application = application;
        cloneExtendedProperties.appVersion = appVersion;
        return cloneExtendedProperties;
    }
}
