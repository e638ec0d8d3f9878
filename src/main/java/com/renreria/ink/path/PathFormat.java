package com.renreria.ink.path;

import com.renreria.ink.path.PathBuilder.PropertyName;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Represents all possible {@code Path} formats.
 */
public enum PathFormat {

    /**
     * Specifies a path format which holds only the x,y values.
     */
    XY,

    /**
     * Specifies a path format which holds x,y values and width.
     */
    XYW(PropertyName.Width),

    /**
     * Specifies a path format which holds x,y values and alpha.
     */
    XYA(PropertyName.Alpha),

    /**
     * Specifies a path format which holds x,y values, width and
     * alpha.
     */
    XYWA(PropertyName.Width, PropertyName.Alpha);

    private static Object pathFormat;

    private ArrayList<PropertyName> properties = new ArrayList<PropertyName>();

    private int stride;

    /**
     * Construcs a new {@code PathFormat} with specified properties.
     * @param p the properties
     */
    private PathFormat(PropertyName... p) {

        // The argument order fixes each point's layout after x and y; for example XYWA is x, y,
        // width, alpha.
        properties.addAll(Arrays.asList(p));
        // Adds 2 for x and y, so XY has stride 2, XYW and XYA have 3, and XYWA has 4.
        stride = properties.size() + 2;
    }

    /**
     * Returns the properties of the PathFormat.
     * @return the list with the properties.
     */
    public ArrayList<PropertyName> getProperties() {
        return properties;
    }

    /**
     * Gets the property index by given property.
     * @param property property of the path format
     * @return index of the property
     */
    public int getPropertyIndex(PropertyName property) {
        // This is the index in the property list, not the offset within a point; add 2 for the
        // offset. It returns -1 when the property is absent.
        return properties.indexOf(property);
    }

    /**
     * Returns with the stride.
     * @return the stride
     */
    public int getStride() {
        return stride;
    }

    /**
     * Gets the flag whether the PathFormat has provided property or not.
     * @param property property of the path format
     * @return <tt>true</tt> if the PathFORMAT has provided property and <tt>false</tt> otherwise
     */
    public boolean hasProperty(PropertyName property) {
        return properties.contains(property);
    }

}
