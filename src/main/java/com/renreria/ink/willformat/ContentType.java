package com.renreria.ink.willformat;

/**
 * Standard content types used in WILL format. Constants in this enum represent all content types which can be in WILL format.
 */
public enum ContentType {
    /**
     * Each constant is matched either by file extension or by a fixed part name
     * (filenameOverride), never both. The constructor used decides which.
     */
    IMAGE_PNG ("image/png", new String []{"png"}),
    IMAGE_JPEG ("image/jpeg", new String []{"jpeg", "jpg"}),
    WILL_PATHS ("application/vnd.willfileformat.path+protobuf", new String []{"protobuf"}),
    WILL_PAINTS("application/vnd.willfileformat.paint+protobuf", Format.PAINTS_FILEPATH),
    CORE_PROPERTIES("application/vnd.openxmlformats-package.core-properties+xml", Format.CORE_PROPERTIES_FILEPATH),
    EXTENDED_PROPERTIES("application/vnd.willfileformat.extended-properties+xml", Format.EXTENDED_PROPERTIES_FILEPATH),
    SECTION("image/svg+xml", new String []{"svg"});

    private String contentType;
    private String [] extension;
    private String filenameOverride;

    private ContentType (String contentType, String[] extension) {
        this.contentType = contentType;
        this.extension = extension;
        this.filenameOverride = null;
    }

    private ContentType (String contentType, String filenameOverride) {
        this.contentType = contentType;
        this.extension = null;
        this.filenameOverride = filenameOverride;
    }

    /**
     *
     * @param partName part name (file name) which content type needs to be identified
     * @return content type identified by given part name (file name)
     */
    public static ContentType getContentTypeByFileName(String partName) {
        // A null partName throws here. A name without a usable dot gives "", which matches no
        // listed extension.
        String ext = getExtensionFromFilename(partName);

        // first try all without extension e.g. contentypes neet to compared by filenameOverride
        for (ContentType type: values()) {
            // Fixed-name types come first, so a part ending in one of those paths wins even if its
            // extension also matches an extension-based type.
            if (type.getExtensions() != null) {
                continue;
            }
            if (partName.endsWith(type.getFilenameOverride())) {
                return type;
            }
        }

        // try to find contenttype by its extension
        for (ContentType type: values()) {
            if (type.getExtensions() == null) {
                continue;
            }
            for (String extension: type.getExtensions()) {
                // Case-insensitive: "Photo.JPG" resolves to IMAGE_JPEG.
                if (ext.equalsIgnoreCase(extension)) {
                    return type;
                }
            }
        }
        // Returns null when neither a fixed name nor an extension matches.
        return null;
    }

    private static String getExtensionFromFilename(String partName) {
        String ext="";
        int dotLoc = partName.lastIndexOf('.');
        // dotLoc > 0 ignores a leading dot. ".hidden" gives "", "a.tar.gz" gives "gz", and "file."
        // gives "".
        if (dotLoc > 0) {
            ext = partName.substring(dotLoc + 1);
        }
        return ext;
    }

    /**
     *
     * @return content type name
     */
    public String getContentType() {
        return contentType;
    }

    /**
     *
     * @return first extension form list of standard extensions
     */
    public String getExtension() {
        // Null for fixed-name types, which have no extension list.
        return extension == null ? null : extension[0];
    }

    /**
     *
     * @return list of standard extensions used for this content type in WILL format
     */
    public String [] getExtensions() {
        return extension;
    }

    /**
     *
     * @return full will part name (file name) if this content type fixes one specific part name
     */
    public String getFilenameOverride() {
        return this.filenameOverride;
    }
}
