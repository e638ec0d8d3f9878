package com.renreria.ink.willformat.aspects;

/** An element with a fill paint and fill opacity. */
public interface FillColorable {
    int getFillColor();

    int getFillColorRGB();

    int getFillOpacity();

    boolean hasFillColor();

    boolean hasFillGradient();

    boolean hasFillOpacity();

    void setFillColor(int fillColor);

    void setFillColorRGB(int fillColor);

    void setFillOpacity(int opacity);
}
