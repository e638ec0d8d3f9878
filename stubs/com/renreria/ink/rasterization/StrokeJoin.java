/*
 * Stand-in for the ink SDK's StrokeJoin (the maker's renderer, which can't be had): what connects
 * the drawn parts of one stroke: the last point drawn, the random seed of particle brushes, and the
 * area that the last drawing changed.
 */
package com.renreria.ink.rasterization;

import com.renreria.ink.NativeHandles;
import com.renreria.ink.geometry.WRect;

public class StrokeJoin {

    public final long handle = NativeHandles.register(this);

    private final WRect dirtyArea = new WRect();
    private int seed;
    private boolean useSeed;
    private float[] lastPoint;

    public void reset() {
        dirtyArea.setNaN();
        lastPoint = null;
    }

    public void copy(StrokeJoin join) {
        dirtyArea.set(join.dirtyArea);
        seed = join.seed;
        useSeed = join.useSeed;
        lastPoint = join.lastPoint == null ? null : join.lastPoint.clone();
    }

    public WRect getDirtyArea() {
        return dirtyArea;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public int getSeed() {
        return seed;
    }

    public void setUseSeed(boolean useSeed) {
        this.useSeed = useSeed;
    }

    public boolean isUsingSeed() {
        return useSeed;
    }

    public float[] getLastPoint() {
        return lastPoint;
    }

    public void setLastPoint(float[] lastPoint) {
        this.lastPoint = lastPoint;
    }
}
