/*
 * Shared constants for reading and writing a WILL package: folder names, part file paths,
 * relationship type URIs, XML tag and attribute names, file extensions, content types, SVG ids and
 * XML namespaces. Interface fields are implicitly public static final, so callers can use these
 * directly as compile-time constants.
 */
package com.renreria.ink.willformat;

import java.io.File;

public interface Format {
    String RELS_FOLDER = "_rels";

    String PROPERTIES_FOLDER = "props";

    String SECTIONS_FOLDER = "sections";

    String STYLE_FOLDER = "style";

    /**
     * Joined with a literal forward slash, so this is "sections/media" on every platform, unlike
     * the part paths below, which use File.separator.
     */
    String MEDIA_FOLDER = SECTIONS_FOLDER + "/" + "media";

    String CONTENT_TYPES_XML = "[Content_Types].xml";

    /**
     * Begins with the separator, giving "/_rels/.rels" on Unix-like systems and "\_rels\.rels" on
     * Windows.
     */
    String ROOT_RELS_FILE = File.separator + RELS_FOLDER + File.separator + ".rels";

    String CORE_PROPERTIES_FILEPATH = File.separator + PROPERTIES_FOLDER + File.separator + "core.xml";

    String EXTENDED_PROPERTIES_FILEPATH = File.separator + PROPERTIES_FOLDER + File.separator + "app.xml";

    String PAINTS_FILEPATH = File.separator + STYLE_FOLDER + File.separator + "paints.protobuf";

    // Relationships from root
    String REL_TYPE_CORE_PROPERTIES = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";
    /**
     * These values go in the Type attribute of Relationship elements in the root relationships
     * part.
     */
    String REL_TYPE_EXTENDED_PROPERTIES = "http://schemas.willfileformat.org/2015/relationships/extended-properties";
    String REL_TYPE_PAINTS =  "http://schemas.willfileformat.org/2015/relationships/style/paints";
    String REL_TYPE_SECTION = "http://schemas.willfileformat.org/2015/relationships/section";

    // Relationship from sections
    String REL_TYPE_PATHS = "http://schemas.willfileformat.org/2015/relationships/section/paths";
    /**
     * These types are used on relationships whose source is a section part rather than the package
     * root.
     */
    String REL_TYPE_IMAGE = "http://schemas.willfileformat.org/2015/relationships/section/image";

    // Tags
    String TAG_RELATIONSHIPS = "Relationships";
    String TAG_RELATIONSHIP = "Relationship";
    String TAG_TYPES = "Types";
    String TAG_DEFAULT = "Default";
    String TAG_OVERRIDE = "Override";

    // Attributes
    String ATTR_ID = "Id";
    String ATTR_TARGET = "Target";
    String ATTR_TYPE = "Type";
    String ATTR_EXTENSION = "Extension";
    String ATTR_CONTENT_TYPE = "ContentType";
    String ATTR_PARTNAME = "PartName";

    // Extensions
    String RELS_EXT = ".rels";
    String EXTENSION_RELS = "rels";
    String EXTENSION_JPG = "jpg";
    String EXTENSION_JPEG = "jpeg";
    String EXTENSION_PNG = "png";
    String EXTENSION_PROTOBUF = "protobuf";
    String EXTENSION_SVG = "svg";

    // Content types
    String CONTENT_TYPE_RELS = "application/vnd.openxmlformats-package.relationships+xml";
    String CONTENT_TYPE_JPEG = "image/jpeg";
    String CONTENT_TYPE_PNG = "image/png";
    String CONTENT_TYPE_PAINTS = "application/vnd.willfileformat.paint+protobuf";
    String CONTENT_TYPE_PATHS = "application/vnd.willfileformat.path+protobuf";
    String CONTENT_TYPE_CORE_PROPERTIES = "application/vnd.openxmlformats-package.core-properties+xml";
    /**
     * Section parts are registered with the SVG media type.
     */
    String CONTENT_TYPE_SECTION = "image/svg+xml";
    String CONTENT_TYPE_EXTENDED_PROPERTIES = "application/vnd.willfileformat.extended-properties+xml";

    // SVG defines
    String BACKGROUND_IMAGE_PATTERN_ID = "background";
    /**
     * Evaluates to "url(#background)", an SVG fill that points at the pattern with the id above.
     */
    String BACKGROUND_IMAGE_FILL = "url(#" + BACKGROUND_IMAGE_PATTERN_ID + ")";
    String BACKGROUND_IMAGE_ID = "willfileformat.background.rect";

    // Namespaces
    String NS_XMLNS = "xmlns";
    String NS_RELATIONSHIPS = "http://schemas.openxmlformats.org/package/2006/relationships";
    /**
     * Declares the "r" prefix for relationship attributes.
     */
    String NS_REL_XMLNS = "xmlns:r";
    String NS_CONTENT_TYPES = "http://schemas.openxmlformats.org/package/2006/content-types";
    String NS_WILL_RELATIONSHIPS = "http://schemas.willfileformat.org/2015/relationships";
    String NS_SVG = "http://www.w3.org/2000/svg";

    // Property tags
    String TAG_CORE_PROPERTIES = "coreProperties";
    String TAG_EXTENDED_PROPERTIES = "Properties";
}
