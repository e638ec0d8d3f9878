/*
 * project scales a point in place by max(|x|, |y|)/r, which puts the square's edge on the unit
 * circle, so (1, 1) becomes about (0.707, 0.707). unproject scales by the inverse ratio.
 */
package transformation

import app.colorspace.ColorMapper
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Radial stretching between the square and the disk: each point keeps its direction.
 */
class SimpleColorMapper : ColorMapper {
    override fun project(point: FloatArray) {
        val x = point[0]
        val y = point[1]
        val r = sqrt(x * x + y * y)
        // The origin has no direction, so it stays as it is.
        if (r == 0f) return
        val f = max(abs(x), abs(y)) / r
        point[0] = x * f
        point[1] = y * f
    }

    override fun unproject(point: FloatArray) {
        val u = point[0]
        val v = point[1]
        val m = max(abs(u), abs(v))
        if (m == 0f) return
        val f = sqrt(u * u + v * v) / m
        point[0] = u * f
        point[1] = v * f
    }
}
