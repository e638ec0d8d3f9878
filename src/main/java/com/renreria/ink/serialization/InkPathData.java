/*
 * Holds the settings of one ink path for serialization: a float buffer of points with its size and
 * stride, plus width, color, ts, tf, a blend mode, a paint index and an optional random seed. The
 * two shorter constructors delegate to the full one and fix the paint index and the seed flag for
 * the caller. Each field can later be changed through its setter, and no setter checks its input.
 */
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.FloatBuffer;

public class InkPathData {

    private FloatBuffer points;
    private int size;
    private int stride;
    private float width;
    private int color;
    private float ts;
    private float tf;
    private int randomSeed;
    /**
     * Tells whether randomSeed holds a real value, so readers should test it before using
     * getRandomSeed.
     */
    private boolean hasRandomSeed;
    private BlendMode blendMode;
    /**
     * Never assigned, so it holds the int default of 0; it fills randomSeed when no seed is given.
     */
    private static int NO_RANDOM_SEED;

    private int paintIndex;
    /**
     * The value -1 marks a path with no paint index.
     */
    private static int NO_PAINT_INDEX = -1;


    public InkPathData(FloatBuffer points, int size, int stride, float width, int color, float ts, float tf, BlendMode blendMode) {
        // With no paint index or seed given, paintIndex becomes -1, randomSeed 0 and hasRandomSeed
        // false.
        this(points, size, stride, width, color, ts, tf, blendMode, NO_PAINT_INDEX, NO_RANDOM_SEED, false);
    }

    public InkPathData(FloatBuffer points, int size, int stride, float width, int color, float ts, float tf, BlendMode blendMode, int paintIndex, int randomSeed) {
        // Passing a seed here always sets hasRandomSeed to true, even when randomSeed is 0.
        this(points, size, stride, width, color, ts, tf, blendMode, paintIndex, randomSeed, true);
    }

    public InkPathData(FloatBuffer points, int size, int stride, float width, int color, float ts, float tf, BlendMode blendMode, int paintIndex, int randomSeed, boolean hasRandomSeed) {
        // The buffer is kept by reference, so later changes the caller makes to its contents or
        // position show through getPoints.
        this.points = points;
        this.size = size;
        this.stride = stride;
        this.width = width;
        this.color = color;
        this.ts = ts;
        this.tf = tf;
        this.randomSeed = randomSeed;
        this.blendMode = blendMode;
        this.paintIndex = paintIndex;
        this.hasRandomSeed = hasRandomSeed;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public int getColor() {
        return color;
    }

    public int getPaintIndex() {
        return paintIndex;
    }

    public FloatBuffer getPoints() {
        return points;
    }

    public int getRandomSeed() {
        return randomSeed;
    }

    public int getSize() {
        return size;
    }

    public int getStride() {
        return stride;
    }

    public float getTf() {
        return tf;
    }

    public float getTs() {
        return ts;
    }

    public float getWidth() {
        return width;
    }

    public boolean hasRandomSeed() {
        return hasRandomSeed;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Changes only the flag; randomSeed keeps its old value, so set both together.
     */
    public void setHasRandomSeed(boolean hasRandomSeed) {
        this.hasRandomSeed = hasRandomSeed;
    }

    public void setPaintIndex(int paintIndex) {
        this.paintIndex = paintIndex;
    }

    public void setPoints(FloatBuffer points) {
        this.points = points;
    }

    public void setRandomSeed(int randomSeed) {
        this.randomSeed = randomSeed;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setTf(float tf) {
        this.tf = tf;
    }

    public void setTs(float ts) {
        this.ts = ts;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
