/*
 * Stand-in for the ink SDK's PathUtils (the maker's renderer, which can't be had): the input phases
 * and path scaling.
 */
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public final class PathUtils {

    private PathUtils() {
    }

    public enum Phase {
        BEGIN((byte) 1),
        MOVE((byte) 2),
        END((byte) 3);

        private final byte value;

        Phase(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Multiplies x, y and (when the path carries it, stride 3 or more with a NaN width) the width of
     * each of the size / stride points by scale.
     */
    public static void scalePath(FloatBuffer points, float scale, int size, int stride, float width) {
        for (int i = 0; i + 1 < size; i += stride) {
            points.put(i, points.get(i) * scale);
            points.put(i + 1, points.get(i + 1) * scale);
            if (Float.isNaN(width) && stride > 2) {
                points.put(i + 2, points.get(i + 2) * scale);
            }
        }
    }
}
