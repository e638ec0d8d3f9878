/*
 * Stand-in for the ink SDK's matrix helper (the maker's renderer, which can't be had).
 */
package com.renreria.ink.utils;

public final class Mx {

    private Mx() {
    }

    /**
     * Turns an android.graphics.Matrix's 9 values (row-major 3x3 affine) into a column-major 4x4
     * GL matrix.
     */
    public static void convertTo4x4Matrix(float[] gl, float[] m) {
        java.util.Arrays.fill(gl, 0f);
        gl[0] = m[0];
        gl[1] = m[3];
        gl[3] = m[6];
        gl[4] = m[1];
        gl[5] = m[4];
        gl[7] = m[7];
        gl[10] = 1f;
        gl[12] = m[2];
        gl[13] = m[5];
        gl[15] = m[8];
    }
}
