package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.aspects.Measurable;

/** Width and height, read from and written to the width and height attributes. */
public class MeasurableImpl extends LengthPairImpl implements Measurable {

    public MeasurableImpl() {
        super("width", "height");
    }

    @Override
    public float getWidth() {
        return first;
    }

    @Override
    public float getHeight() {
        return second;
    }

    @Override
    public void setWidth(float width) {
        first = width;
    }

    @Override
    public void setHeight(float height) {
        second = height;
    }
}
