package app.pdf.color;

import app.pdf.model.HasCosObject;

public abstract class ColorSpace implements HasCosObject {
    /**
     * How many component values one color in this space holds.
     */
    public abstract int getComponentCount();

    public abstract String getName();
}
