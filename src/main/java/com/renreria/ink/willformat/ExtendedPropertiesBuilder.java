/*
 * Fluent builder for ExtendedProperties that also owns the element names and namespace URI used
 * when those properties are read and written. Each setter writes one field of a private working
 * object and returns the builder for chaining.
 */
package com.renreria.ink.willformat;

public class ExtendedPropertiesBuilder {

    public static final String NS_WILLFORMAT_EXTENDED_PROPERTIES = "http://schemas.willfileformat.org/2015/relationships/extended-properties";

    public static final String PROPERTY_TEMPLATE = "Template";

    public static final String PROPERTY_APPLICATION = "Application";

    public static final String PROPERTY_APPVERSION = "AppVersion";

    public static final String XMLNS = "xmlns";

    private ExtendedProperties extendedProperties = new ExtendedProperties();

    /**
     * Returns a copy and starts a fresh working object, so later setter calls never change an
     * object already returned, and a second build with no setters in between gives an empty
     * result.
     */
    public ExtendedProperties build() {
        ExtendedProperties cloneExtendedProperties = extendedProperties.clone();
        extendedProperties = new ExtendedProperties();
        return cloneExtendedProperties;
    }

    public ExtendedPropertiesBuilder template(String template) {
        extendedProperties.template = template;
        return this;
    }

    public ExtendedPropertiesBuilder application(String application) {
        extendedProperties.application = application;
        return this;
    }

    public ExtendedPropertiesBuilder appVersion(String appVersion) {
        extendedProperties.appVersion = appVersion;
        return this;
    }
}
