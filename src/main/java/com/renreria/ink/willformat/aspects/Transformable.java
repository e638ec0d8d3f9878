package com.renreria.ink.willformat.aspects;

import android.graphics.Matrix;

/** An element with a transform matrix. */
public interface Transformable {
    Matrix getTransform();

    void setTransform(Matrix transform);
}
