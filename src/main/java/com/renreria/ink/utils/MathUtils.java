package com.renreria.ink.utils;

public class MathUtils {

    // Determinant of a row-major 3x3 matrix, expanded along the first column.
    public static float matrixDeterminant(float[] m) {
        // m needs at least nine elements. The identity matrix gives 1.
        return  (m[1] * m[5] - m[4] * m[2]) * m[6] +
                ((m[4] * m[8] - m[7] * m[5]) * m[0] -
                (m[8] * m[1] - m[7] * m[2]) * m[3]);
    }

}
