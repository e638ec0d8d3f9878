/*
 * Stand-in for the ink SDK's WQuad (the maker's renderer, which can't be had): four corner points
 * of a source or target area.
 */
package com.renreria.ink.geometry;

import com.renreria.ink.NativeHandles;

public class WQuad {

    public final long handle = NativeHandles.register(this);

    public final float[] points = new float[8];
}
