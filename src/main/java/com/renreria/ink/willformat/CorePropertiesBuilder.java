/*
 * Assembles a CoreProperties step by step: each fluent setter writes one field of a private
 * working object and returns the builder, and build hands out a copy and then starts a new working
 * object. The String overloads of created and modified parse text with a per-builder
 * SimpleDateFormat, while the Date overloads store the value directly. The public constants are
 * the element names, namespace URIs and attribute names that CoreProperties uses both when reading
 * and when writing, so changing one changes both directions.
 */
package com.renreria.ink.willformat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CorePropertiesBuilder {

    public static final String NS_OPENXMLFORMATS_COREPROPERTIES = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";

    /**
     * The dc and dcterms prefixes in these names must match the xmlns:dc and xmlns:dcterms
     * declarations written on the root. Names without a prefix, such as category, sit in the
     * default namespace.
     */
    public static final String PROPERTY_CREATED = "dcterms:created";

    public static final String PROPERTY_MODIFIED = "dcterms:modified";

    public static final String PROPERTY_CATEGORY = "category";

    public static final String PROPERTY_CONTENT_STATUS = "contentStatus";

    public static final String PROPERTY_CREATOR = "dc:creator";

    public static final String PROPERTY_DESCRIPTION = "dc:description";

    public static final String PROPERTY_IDENTIFIER = "dc:identifier";

    public static final String PROPERTY_LANGUAGE = "dc:language";

    public static final String PROPERTY_LAST_MODIFIED_BY = "lastModifiedBy";

    public static final String PROPERTY_REVISION = "revision";

    public static final String PROPERTY_SUBJECT = "dc:subject";

    public static final String PROPERTY_TITLE = "dc:title";

    public static final String PROPERTY_VERSION = "version";

    public static final String NS_W3_ORG_XMLSCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String ATTR_DATE_TYPE = "xsi:type";

    public static final String NS_PURL_ORG_DC_TERMS = "http://purl.org/dc/terms/";

    public static final String ATTR_VALUE_DCTERMS_W3CDTF = "dcterms:W3CDTF";

    public static final String NS_PURL_ORG_DC_ELEMENTS = "http://purl.org/dc/elements/1.1/";

    public static final String XMLNS = "xmlns";

    /**
     * Concatenation gives xmlns:dc, xmlns:dcterms and xmlns:xsi, the attribute names that bind
     * those prefixes.
     */
    public static final String XMLNS_DC = XMLNS + ":dc";

    public static final String XMLNS_DCTERMS = XMLNS + ":dcterms";

    public static final String XMLNS_XSI = XMLNS + ":xsi";

    /**
     * Each builder gets its own instance, because it is not static. SimpleDateFormat keeps mutable
     * state, so one builder should not be used from several threads at once. The 'Z' is literal,
     * and parsing uses UTC.
     */
    public final SimpleDateFormat ISO8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    {
        // Runs for every new builder before any setter can parse, so each parse reads the clock
        // fields as UTC rather than in the device's default zone.
        ISO8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * build replaces this object rather than clearing it, so an object already returned is never
     * touched by later setter calls.
     */
    private CoreProperties coreProperties = new CoreProperties();

    /**
     * Calling build twice in a row gives the filled object first and then an empty one, because
     * the working object is reset after the first call.
     */
    public CoreProperties build() {
        CoreProperties cloneCoreProperties = coreProperties.clone();
        coreProperties = new CoreProperties();
        return cloneCoreProperties;
    }

    public CorePropertiesBuilder category(String category) {
        coreProperties.category = category;
        return this;
    }

    public CorePropertiesBuilder contentStatus(String contentStatus) {
        coreProperties.contentStatus = contentStatus;
        return this;
    }

    /**
     * On a ParseException the stack trace is printed and the field keeps its previous value, so
     * bad input never breaks a chain of setter calls. Text with fractional seconds or a numeric
     * offset in place of the literal Z does not match the pattern and takes this path.
     */
    public CorePropertiesBuilder created(String created) {
        try {
            coreProperties.created = ISO8601DateFormat.parse(created);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return this;
    }

    public CorePropertiesBuilder creator(String creator) {
        coreProperties.creator = creator;
        return this;
    }

    public CorePropertiesBuilder description(String description) {
        coreProperties.description = description;
        return this;
    }

    public CorePropertiesBuilder identifier(String identifier) {
        coreProperties.identifier = identifier;
        return this;
    }

    public CorePropertiesBuilder language(String language) {
        coreProperties.language = language;
        return this;
    }

    public CorePropertiesBuilder lastModifiedBy(String lastModifiedBy) {
        coreProperties.lastModifiedBy = lastModifiedBy;
        return this;
    }

    /**
     * Uses the same pattern, UTC zone and failure handling as created(String).
     */
    public CorePropertiesBuilder modified(String modified) {
        try {
            coreProperties.modified = ISO8601DateFormat.parse(modified);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return this;
    }

    public CorePropertiesBuilder revision(String revision) {
        coreProperties.revision = revision;
        return this;
    }

    public CorePropertiesBuilder subject(String subject) {
        coreProperties.subject = subject;
        return this;
    }

    public CorePropertiesBuilder title(String title) {
        coreProperties.title = title;
        return this;
    }

    public CorePropertiesBuilder version(String version) {
        coreProperties.version = version;
        return this;
    }

    /**
     * Stores the caller's Date as is. Until build is called, later changes to that Date show up in
     * this builder, but build copies it, so they never reach the built object.
     */
    public CorePropertiesBuilder created(Date created) {
        coreProperties.created = created;
        return this;
    }

    public CorePropertiesBuilder modified(Date modified) {
        coreProperties.modified = modified;
        return this;
    }
}
