/*
 * Stand-in for the ink SDK's StrokeJoin (the maker's renderer, which can't be had): what connects
 * the drawn parts of one stroke, here the area that the last drawing changed. Particles are placed
 * at even steps, so the random seed of particle brushes is not kept.
 */
package com.renreria.ink.rasterization;

import com.renreria.ink.NativeHandles;
import com.renreria.ink.geometry.WRect;

public class StrokeJoin {

    public final long handle = NativeHandles.register(this);

    private final WRect dirtyArea = new WRect();

    public void reset() {
        dirtyArea.setNaN();
    }

    public void copy(StrokeJoin join) {
        dirtyArea.set(join.dirtyArea);
    }

    public WRect getDirtyArea() {
        return dirtyArea;
    }

    public void setSeed(int seed) {
    }

    public void setUseSeed(boolean useSeed) {
    }
}
