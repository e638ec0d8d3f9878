package com.renreria.ink.willformat.xml;

import android.graphics.Matrix;

/**
 * A parsed attribute value. Which field holds the value depends on the attribute type asked for
 * (see {@link XMLUtils#getAttributeValue}).
 */
public class XMLAttributeValue {
    public int type;
    public int unit;
    public String strValue;
    public float floatValue = Float.NaN;
    public int intValue;
    public Matrix matrix;
    public XMLAttributeValue[] array;

    /** The lengths of a list value. */
    public float[] floatArray() {
        if (array == null) {
            return new float[]{floatValue};
        }
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].floatValue;
        }
        return result;
    }

    /** The strings of a list value. */
    public String[] stringArray() {
        if (array == null) {
            return new String[]{strValue};
        }
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].strValue;
        }
        return result;
    }
}
