/*
 * Stand-in for the ink SDK's BlendMode (the maker's renderer, which can't be had): how a source is
 * combined with its target, with the byte value the native side and the WILL encoding use, and
 * the android.graphics mode that draws it.
 */
package com.renreria.ink.rasterization;

import android.graphics.PorterDuff;

public enum BlendMode {
    BLENDMODE_NORMAL((byte) 0, PorterDuff.Mode.SRC_OVER),
    BLENDMODE_NORMAL_REVERSE((byte) 1, PorterDuff.Mode.DST_OVER),
    BLENDMODE_ERASE((byte) 2, PorterDuff.Mode.DST_OUT),
    BLENDMODE_NONE((byte) 3, PorterDuff.Mode.DST),
    BLENDMODE_OVERWRITE((byte) 4, PorterDuff.Mode.SRC),
    BLENDMODE_MULTIPLY_NO_ALPHA((byte) 5, PorterDuff.Mode.MULTIPLY),
    BLENDMODE_MAX((byte) 6, PorterDuff.Mode.LIGHTEN),
    BLENDMODE_MIN((byte) 7, PorterDuff.Mode.DARKEN),
    BLENDMODE_ADD((byte) 8, PorterDuff.Mode.ADD);

    private final byte value;
    private final PorterDuff.Mode mode;

    BlendMode(byte value, PorterDuff.Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    public byte getValue() {
        return value;
    }

    public PorterDuff.Mode getPorterDuffMode() {
        return mode;
    }

    public static BlendMode fromByte(byte value) {
        for (BlendMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown blend mode " + value);
    }
}
