/*
 * Stand-in for the ink SDK's RotationMode (the maker's renderer, which can't be had): how the
 * particles of a particle brush are turned.
 */
package com.renreria.ink.rasterization;

public enum RotationMode {
    NONE((byte) 0),
    RANDOM((byte) 1),
    TRAJECTORY((byte) 2);

    private final byte value;

    RotationMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    public static RotationMode fromByte(byte value) {
        for (RotationMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown rotation mode " + value);
    }
}
