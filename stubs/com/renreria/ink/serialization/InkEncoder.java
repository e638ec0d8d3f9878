/*
 * Stand-in for the ink SDK's native path encoder (the maker's renderer, which can't be had). It
 * writes each path as a plain record - ink type, value count, stride, width, colour, ts, tf, blend
 * mode, paint index, random seed, then the point values - which InkDecoder reads back.
 */
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class InkEncoder {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Adds a path of size values read from points' position on, stride values a point.
     */
    public void encodePath(int inkType, FloatBuffer points, int size, int stride, float width, int color, float ts,
                           float tf, BlendMode blendMode, int paintIndex, int randomSeed, boolean hasRandomSeed) {
        try {
            out.writeInt(inkType);
            out.writeInt(size);
            out.writeInt(stride);
            out.writeFloat(width);
            out.writeInt(color);
            out.writeFloat(ts);
            out.writeFloat(tf);
            out.writeByte(blendMode.getValue());
            out.writeInt(paintIndex);
            out.writeInt(randomSeed);
            out.writeBoolean(hasRandomSeed);
            int start = points.position();
            for (int i = 0; i < size; i++) {
                out.writeFloat(points.get(start + i));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The encoded paths, positioned at 0. */
    public ByteBuffer getEncodedData() {
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    public int getEncodedDataSizeInBytes() {
        return bytes.size();
    }
}
