package com.renreria.ink.willformat.aspects;

/** An element placed at x, y. */
public interface Positionable {
    float getX();

    float getY();

    void setX(float x);

    void setY(float y);
}
