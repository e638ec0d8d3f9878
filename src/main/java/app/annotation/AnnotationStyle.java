package app.annotation;

import pdfmodel.HasCosObject;

import pdfcommon.PdfArrayView;

import app.pdf.color.DeviceRgbColorSpace;
import app.pdf.color.PdColor;

import cos.CosArray;
import cos.CosBase;
import cos.CosDictionary;
import cos.CosFloat;
import cos.CosName;
import cos.CosNumber;
import cos.PdfName;

/**
 * Wrapper around a style dictionary.
 */
public class AnnotationStyle implements HasCosObject {
    public static final String STYLE_SOLID = "S";
    public static final String STYLE_DASHED = "D";
    private final CosDictionary dictionary;

    public AnnotationStyle() {
        this.dictionary = new CosDictionary();
    }

    public AnnotationStyle(CosDictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public CosDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Returns the color entry, storing a default of three zero components when it is absent.
     */
    public PdColor getRectangle() {
        // Reading mutates: a missing entry is created and stored. A non-array entry makes the cast
        // throw ClassCastException. Components are always read as DeviceRGB.
        CosArray r = (CosArray) dictionary.get(PdfName.RECTANGLE);
        if (r == null) {
            r = new CosArray();
            r.add(CosName.ZERO);
            r.add(CosName.ZERO);
            r.add(CosName.ZERO);
            dictionary.put(PdfName.RECTANGLE, r);
        }
        return new PdColor(r.toFloatArray(), DeviceRgbColorSpace.INSTANCE);
    }

    public void setRectangle(PdColor rectangle) {
        // A null color stores null under the entry. Otherwise the array holds one float per
        // component, in order.
        CosArray c = null;
        if (rectangle != null) {
            c = new CosArray();
            float[] components = rectangle.components;
            c.items.clear();
            for (float component : components) {
                c.add(new CosFloat(component));
            }
        }

        dictionary.put(PdfName.RECTANGLE, c);
    }

    /**
     * Returns the style name, or {@link #STYLE_SOLID} when none is set.
     */
    public String getStyle() {
        String style = dictionary.getNameAsString(PdfName.STYLE);
        return style == null ? STYLE_SOLID : style;
    }

    /**
     * @param style {@link #STYLE_SOLID} or {@link #STYLE_DASHED}
     */
    public void setStyle(String style) {
        dictionary.setName(PdfName.STYLE, style);
    }

    /**
     * Returns the border width, or 1 when the entry is not a number.
     */
    public float getBorderWidth() {
        CosBase width = dictionary.get(PdfName.BORDER_WIDTH);
        // A missing entry and a non-numeric value both give 1.
        return width instanceof CosNumber ? ((CosNumber) width).floatValue() : 1f;
    }

    public void setBorderWidth(float borderWidth) {
        dictionary.put(PdfName.BORDER_WIDTH, new CosFloat(borderWidth));
    }

    /**
     * Returns the interior color entry wrapped in an outer array, storing a default when absent.
     */
    public PdfArrayView getInteriorColor() {
        // As in getRectangle(), a missing entry is created and stored, and a non-array entry
        // throws. Only ic is stored; the one-element outer array is built fresh on each call.
        CosArray ic = (CosArray) dictionary.get(PdfName.INTERIOR_COLOR);
        if (ic == null) {
            ic = new CosArray();
            ic.add(CosName.DEFAULT);
            dictionary.put(PdfName.INTERIOR_COLOR, ic);
        }
        CosArray array = new CosArray();
        array.add(ic);
        return new PdfArrayView(array);
    }

    public void setInteriorColor(CosArray interiorColor) {
        dictionary.put(PdfName.INTERIOR_COLOR, interiorColor != null ? interiorColor : null);
    }
}
