/*
 * Stand-in for the ink SDK's PressurePathBuilder (the maker's renderer, which can't be had): a
 * PathBuilder whose input value is the pen's pressure.
 */
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class PressurePathBuilder extends PathBuilder {

    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, float pressure) {
        return super.addPoint(phase, x, y, pressure);
    }
}
