package com.renreria.ink.willformat.aspects;

/** An element with a width and a height. */
public interface Measurable {
    float getWidth();

    float getHeight();

    void setWidth(float width);

    void setHeight(float height);
}
