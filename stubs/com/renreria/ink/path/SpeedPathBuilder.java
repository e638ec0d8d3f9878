/*
 * Stand-in for the ink SDK's SpeedPathBuilder (the maker's renderer, which can't be had): a
 * PathBuilder whose input value is the pen's speed in pixels per second.
 */
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class SpeedPathBuilder extends PathBuilder {

    private float lastX;
    private float lastY;
    private long lastTime;
    private float speed;

    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, long timestamp) {
        if (phase == PathUtils.Phase.BEGIN) {
            speed = 0f;
        } else {
            long dt = timestamp - lastTime;
            if (dt > 0) {
                speed = (float) (Math.hypot(x - lastX, y - lastY) * 1000.0 / dt);
            }
        }
        lastX = x;
        lastY = y;
        lastTime = timestamp;
        return addPoint(phase, x, y, speed);
    }
}
