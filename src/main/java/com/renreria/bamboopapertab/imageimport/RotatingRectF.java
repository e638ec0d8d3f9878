/*
 * Extends RectF with an eight-float corner array and a transform Matrix.
 */
package com.renreria.bamboopapertab.imageimport;

import android.graphics.Matrix;
import android.graphics.RectF;

public class RotatingRectF extends RectF {
    private float[] corners = new float[8];
    private Matrix transform = new Matrix();
}
