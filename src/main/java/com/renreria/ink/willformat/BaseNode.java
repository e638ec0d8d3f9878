/*
 * Holds one node of a section's tree and converts it to and from DOM. Reading starts from the kept
 * DOM node: parseNode takes the id, lets the subclass read its attributes, turns a relationship id
 * into a file-backed data source, then builds and parses each recognised DOM child, giving it its
 * parent and containing section. Writing goes the other way through getElementModel, which creates
 * the element, sets its attributes and appends the children's elements in list order. add checks a
 * child against the subclass's supported classes, and the find methods walk the children by type
 * or id.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node of a section's tree. It is read from a DOM node of the section's SVG and builds the DOM
 * node again when the section is written. Types: 0 section, 1 image, 2 group, 3 text, 4 tspan,
 * 6 paths, 8 view, 9 rect, 10 circle, 11 ellipse, 13 text node.
 */
public abstract class BaseNode {

    /**
     * Supplies the density used for attribute units and the working folder where part files are
     * looked up.
     */
    public WillDocument document;
    public String id;
    public BaseNode parentNode;
    /**
     * The nearest Section above this node; a Section's direct children get that Section.
     */
    public Section containingSection;
    /**
     * Children in document order; getChildren hands out this same list, so changes to it change
     * the tree.
     */
    public ArrayList<BaseNode> elements = new ArrayList<BaseNode>();
    protected Node node;
    /**
     * Relationship id of the part holding this node's data, set by a subclass while it reads its
     * attributes.
     */
    private String relId;
    private WillDocument.DataSource dataSource;

    public BaseNode() {}

    public BaseNode(WillDocument document) {
        this.document = document;
    }

    /** Keeps the DOM node; {@link #parseNode} reads it. */
    public BaseNode(WillDocument document, Node node) throws XMLParseException {
        this.document = document;
        this.node = node;
    }

    public abstract int getType();

    public abstract String getW3cNodeName();

    public abstract int getW3cNodeType();

    /** The classes a child must be one of; null when the node takes no children. */
    public abstract ArrayList<Class<? extends BaseNode>> getSupportedChildNodes();

    public abstract Node createNodeModel(Document doc) throws XMLParseException;

    public abstract void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException;

    public abstract void setNodeProperties(Document doc, Node node) throws XMLParseException;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRelId() {
        return relId;
    }

    public void setRelId(String relId) {
        this.relId = relId;
    }

    public WillDocument.DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(WillDocument.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public ArrayList<BaseNode> getChildren() {
        return elements;
    }

    protected XMLAttributeValue getAttributeValue(Node node, String name, int type, int availUnits) throws XMLParseException {
        return XMLUtils.getAttributeValue(node, name, type, availUnits, document.density);
    }

    /**
     * Children read from the node are appended to elements, which is not cleared first, so this is
     * meant for a node that has no children yet.
     */
    public void setNode(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        this.node = node;
        parseNode(parts);
    }

    /** Reads this node's attributes and, recursively, its children from the kept DOM node. */
    public void parseNode(ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        // Only element nodes have attributes; an id already set is kept when the element has none.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String nodeId = XMLUtils.getAttributeAsString(node, "id");
            if (nodeId != null) {
                id = nodeId;
            }
        }
        // Subclass attributes are read first because they may set relId, which the next step
        // resolves.
        parseNodeProperties(node, parts);
        // Resolves once: a data source set earlier is kept, and without a document there is no
        // working folder to look in. An IOException becomes a WILLFormatException.
        if (relId != null && dataSource == null && document != null) {
            try {
                dataSource = resolveDataSource(document, relId, parts);
            } catch (IOException e) {
                throw new WILLFormatException(e);
            }
        }
        // A null list marks a leaf, so its DOM children are not read.
        if (getSupportedChildNodes() == null) {
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            BaseNode child = createChild(children.item(i));
            if (child != null) {
                child.parentNode = this;
                // Set before the child is parsed so that the child's own children inherit the same
                // section.
                child.containingSection = this instanceof Section ? (Section) this : containingSection;
                child.parseNode(parts);
                // Added only after the child parsed without error; children built here are not
                // checked against the supported classes the way add checks them.
                elements.add(child);
            }
        }
    }

    /** The node for a DOM child, or null for what the format does not keep (defs, background). */
    private BaseNode createChild(Node child) throws XMLParseException {
        if (child.getNodeType() == Node.TEXT_NODE) {
            String text = child.getTextContent();
            // Text is kept only under a BaseText and only when it is not all whitespace, e.g. a
            // newline with indentation is dropped.
            return text != null && text.trim().length() > 0 && this instanceof BaseText ? new TextNode(document, child) : null;
        }
        if (child.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        String name = child.getNodeName();
        if ("g".equals(name)) {
            // A g with an r:id attribute is read as Paths, any other g as Group.
            return XMLUtils.getAttributeAsString(child, "r:id") != null ? new Paths(document, child) : new Group(document, child);
        } else if ("image".equals(name)) {
            return new Image(document, child);
        } else if ("view".equals(name)) {
            return new View(document, child);
        } else if ("text".equals(name)) {
            return new Text(document, child);
        } else if ("tspan".equals(name)) {
            return new TextSpan(document, child);
        } else if ("rect".equals(name)) {
            // The rect with the background id is not kept as a node.
            return "willfileformat.background.rect".equals(XMLUtils.getAttributeAsString(child, "id")) ? null : new Rect(document, child);
        } else if ("circle".equals(name)) {
            return new Circle(document, child);
        } else if ("ellipse".equals(name)) {
            return new Ellipse(document, child);
        }
        return null;
    }

    /** The data of the part that the relationship id names, among the section's parts. */
    public WillDocument.DataSource resolveDataSource(WillDocument document, String relId, ArrayList<Part> parts) throws IOException {
        if (parts != null) {
            for (Part part : parts) {
                if (relId.equals(part.id)) {
                    // A target starting with a slash is taken from the working folder root, e.g.
                    // /media/a.png gives workingFolder/media/a.png; any other target is taken from
                    // the sections folder below it.
                    File file = part.target.startsWith("/")
                            ? new File(document.getWorkingFolder(), part.target)
                            : new File(new File(document.getWorkingFolder(), Format.SECTIONS_FOLDER), part.target);
                    if (!file.exists()) {
                        throw new IOException("Part file not found: " + part.target);
                    }
                    // The content type is chosen from the file's name.
                    return new WillDocument.DataSource(file, ContentType.getContentTypeByFileName(file.getName()));
                }
            }
        }
        // Reached when parts is null or no part has this id.
        throw new IOException("No part with id " + relId);
    }

    /** Builds the DOM node of this node and its children. */
    public Node getElementModel(Document doc) throws XMLParseException {
        // Element first, then its attributes, then the children in list order, so the output keeps
        // the tree's order.
        Node model = createNodeModel(doc);
        setNodeProperties(doc, model);
        for (BaseNode child : elements) {
            model.appendChild(child.getElementModel(doc));
        }
        return model;
    }

    /**
     * Returns this node for chaining, where add returns the child.
     */
    public <E extends BaseNode> BaseNode addChild(E node) {
        add(node);
        return this;
    }

    public <E extends BaseNode> E add(E node) throws UnsupportedOperationException {
        ArrayList<Class<? extends BaseNode>> supported = getSupportedChildNodes();
        boolean allowed = false;
        if (supported != null) {
            for (Class<? extends BaseNode> type : supported) {
                // isInstance lets subclasses of a listed class in, so a list holding BaseElement
                // accepts every element type; a null list accepts nothing.
                if (type.isInstance(node)) {
                    allowed = true;
                    break;
                }
            }
        }
        if (!allowed) {
            throw new UnsupportedOperationException(node.getW3cNodeName() + " can't be a child of " + getW3cNodeName());
        }
        node.parentNode = this;
        // A Section parent leaves the child's containingSection as it was, unlike parseNode, which
        // sets it to the Section.
        if (!(this instanceof Section)) {
            node.containingSection = containingSection;
        }
        elements.add(node);
        return node;
    }

    /** The direct children of the given type; -1 gives all of them. */
    public ArrayList<BaseNode> findChildren(int type) {
        ArrayList<BaseNode> result = new ArrayList<BaseNode>();
        for (BaseNode child : elements) {
            // Only direct children are searched; -1 matches any type.
            if (type == -1 || child.getType() == type) {
                result.add(child);
            }
        }
        return result;
    }

    /** All descendants of the given type, in document order. */
    public ArrayList<BaseNode> findChildrenRecursivly(int type) {
        ArrayList<BaseNode> result = new ArrayList<BaseNode>();
        collect(type, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> findChildrenRecursivlyT(int type) {
        // Unchecked: T must match the classes the type number yields, or the caller gets a
        // ClassCastException when it reads an element.
        return (ArrayList<T>) (ArrayList<?>) findChildrenRecursivly(type);
    }

    /**
     * Depth first: each child is added before its own descendants.
     */
    private void collect(int type, ArrayList<BaseNode> result) {
        for (BaseNode child : elements) {
            if (type == -1 || child.getType() == type) {
                result.add(child);
            }
            child.collect(type, result);
        }
    }

    public ArrayList<BaseNode> findChildrenById(String id) {
        ArrayList<BaseNode> result = new ArrayList<BaseNode>();
        if (id == null) {
            return result;
        }
        // Searches all descendants but not this node itself; several matches are possible when ids
        // repeat.
        for (BaseNode child : findChildrenRecursivly(-1)) {
            if (id.equals(child.id)) {
                result.add(child);
            }
        }
        return result;
    }
}
