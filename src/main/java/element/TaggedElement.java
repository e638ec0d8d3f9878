/*
 * Models a tagged node with a property map and an ordered list of mixed contents: child elements,
 * items and content objects all append to the same list in call order.
 */
package element;

import i6.c_2;

import java.util.ArrayList;
import java.util.List;

import w5.d_2;
import w5.j_2;

public class TaggedElement {

    private final String tag;
    private final d_2 properties;
    private final List<Object> contents;

    public TaggedElement(j_2 tag, d_2 properties) {
        // A null tag is allowed and leaves the stored tag string null; otherwise the tag's b field
        // is kept.
        if (tag == null) {
            this.tag = null;
        } else {
            this.tag = tag.b;
        }
        this.properties = properties;
        this.contents = new ArrayList<Object>();
    }

    public static TaggedElement create(j_2 tag, d_2 properties) {
        // Tag j_2.l builds an f6.a_2 instead of a plain element.
        if (j_2.l.equals(tag)) {
            return new f6.a_2(properties);
        }
        return new TaggedElement(tag, properties);
    }

    public void addChild(TaggedElement child) {
        getContents().add(child);
    }

    public void addItem(o6.a_2 item) {
        getContents().add(item);
    }

    public void addContent(c_2 content) {
        getContents().add(content);
    }

    /**
     * Each property getter tolerates a missing map, answering null for the string lookups and -1
     * for the int lookup.
     */
    public String getStringPropertyG() {
        return getProperties() == null ? null : getProperties().y0(j_2.g);
    }

    public String getStringPropertyJ() {
        return getProperties() == null ? null : getProperties().y0(j_2.j);
    }

    /**
     * Returns the live list, so changes made by callers affect this element.
     */
    public List<Object> getContents() {
        return contents;
    }

    public String getStringPropertyV() {
        return getProperties() == null ? null : getProperties().y0(j_2.V);
    }

    public String getStringPropertyR0() {
        return getProperties() == null ? null : getProperties().x0(j_2.r0);
    }

    public int getIntPropertyV0() {
        return getProperties() == null ? -1 : getProperties().u0(j_2.v0);
    }

    public d_2 getProperties() {
        return properties;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "tag=" + tag +
                ", properties=" + properties +
                ", contents=" + contents;
    }
}
