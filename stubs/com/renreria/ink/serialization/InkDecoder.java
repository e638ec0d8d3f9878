/*
 * Stand-in for the ink SDK's native path decoder (the maker's renderer, which can't be had): reads
 * back the path records that InkEncoder writes, one path per decodeNextPath().
 */
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class InkDecoder {

    private final ByteBuffer data;
    private final int length;
    private FloatBuffer pathData;
    private int pathSize;
    private int pathStride;
    private float pathWidth;
    private int pathColor;
    private float pathTs;
    private float pathTf;
    private BlendMode blendMode;
    private int paintIndex;
    private int randomSeed;
    private boolean hasRandomSeed;

    /** Decodes the first length bytes of data. */
    public InkDecoder(ByteBuffer data, int length) {
        this.data = data.duplicate();
        this.data.position(0);
        this.length = length;
    }

    /** Reads the next path; false when no path is left. */
    public boolean decodeNextPath() {
        if (data.position() >= length) {
            return false;
        }
        data.getInt(); // ink type
        pathSize = data.getInt();
        pathStride = data.getInt();
        pathWidth = data.getFloat();
        pathColor = data.getInt();
        pathTs = data.getFloat();
        pathTf = data.getFloat();
        blendMode = BlendMode.fromByte(data.get());
        paintIndex = data.getInt();
        randomSeed = data.getInt();
        hasRandomSeed = data.get() != 0;
        pathData = FloatBuffer.allocate(pathSize);
        for (int i = 0; i < pathSize; i++) {
            pathData.put(i, data.getFloat());
        }
        return true;
    }

    public FloatBuffer getDecodedPathData() {
        return pathData;
    }

    public int getDecodedPathSize() {
        return pathSize;
    }

    public int getDecodedPathStride() {
        return pathStride;
    }

    public float getDecodedPathWidth() {
        return pathWidth;
    }

    public int getDecodedPathIntColor() {
        return pathColor;
    }

    public float getDecodedPathTs() {
        return pathTs;
    }

    public float getDecodedPathTf() {
        return pathTf;
    }

    public BlendMode getDecodedBlendMode() {
        return blendMode;
    }

    public int getDecodedPaintIndex() {
        return paintIndex;
    }

    public int getDecodedRandomSeed() {
        return randomSeed;
    }

    public boolean getDecodedHasRandomSeed() {
        return hasRandomSeed;
    }
}
