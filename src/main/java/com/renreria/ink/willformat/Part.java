package com.renreria.ink.willformat;

import java.util.ArrayList;

/**
 * A part of the WILL package as named by a relationship in a <i>.rels</i> file: its id, target
 * path and relationship type, with the parts it relates to in turn.
 */
public class Part {
    public String id;
    public String target;
    public String type;
    private ContentTypesResolver contentTypesResolver;
    private final ArrayList<Part> relationships = new ArrayList<Part>();

    /** The package root, whose content types come from [Content_Types].xml. */
    public Part(ContentTypesResolver contentTypesResolver) {
        this.contentTypesResolver = contentTypesResolver;
    }

    public Part(String id, String target, String type) {
        this.id = id;
        this.target = target;
        this.type = type;
    }

    public void validateDefinition() throws WILLFormatException {
        if (id == null || target == null || type == null) {
            throw new WILLFormatException("Relationship without Id, Target or Type: " + id);
        }
    }

    public void validateContentType() throws WILLFormatException {
        if (contentTypesResolver != null && contentTypesResolver.getContentTypeByPartName(target) == null) {
            throw new WILLFormatException("No content type for part " + target);
        }
    }

    public void addPart(Part part) {
        part.contentTypesResolver = contentTypesResolver;
        relationships.add(part);
    }

    public ArrayList<Part> getRelationships() {
        return relationships;
    }

    /**
     * The content read from the part: the reader adds it to the document itself, so it is not kept
     * here.
     */
    public void setPartContent(PartContent partContent) {
    }
}
