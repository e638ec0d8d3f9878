package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.aspects.Positionable;

/** Position, read from and written to the x and y attributes. */
public class PositionableImpl extends LengthPairImpl implements Positionable {

    public PositionableImpl() {
        super("x", "y");
    }

    @Override
    public float getX() {
        return first;
    }

    @Override
    public float getY() {
        return second;
    }

    @Override
    public void setX(float x) {
        first = x;
    }

    @Override
    public void setY(float y) {
        second = y;
    }
}
