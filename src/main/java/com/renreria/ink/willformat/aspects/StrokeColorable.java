package com.renreria.ink.willformat.aspects;

/** An element with a stroke paint and stroke opacity. */
public interface StrokeColorable {
    int getStrokeColor();

    int getStrokeColorRGB();

    int getStrokeOpacity();

    boolean hasStrokeColor();

    void setStrokeColor(int strokeColor);

    void setStrokeColorRGB(int strokeColor);

    void setStrokeOpacity(int opacity);
}
