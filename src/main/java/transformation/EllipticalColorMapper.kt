/*
 * project maps a point of the square [-1, 1]^2 into the unit disk in place, and unproject maps it
 * back. For example, the corner (1, 1) becomes about (0.707, 0.707).
 */
package transformation

import app.colorspace.ColorMapper
import kotlin.math.sqrt

/**
 * Elliptical grid mapping between the square and the disk.
 */
class EllipticalColorMapper : ColorMapper {
    override fun project(point: FloatArray) {
        val x = point[0]
        val y = point[1]
        point[0] = x * sqrt(1f - y * y / 2f)
        point[1] = y * sqrt(1f - x * x / 2f)
    }

    override fun unproject(point: FloatArray) {
        val u = point[0]
        val v = point[1]
        val twoSqrt2 = 2f * sqrt(2f)
        val d = u * u - v * v
        // maxOf(0, …) keeps rounding from putting a negative under the root. For (0.707, 0.707), d
        // = 0, so x = 0.5·sqrt(4) − 0.5·0 = 1.
        point[0] = 0.5f * sqrt(maxOf(0f, 2f + d + twoSqrt2 * u)) - 0.5f * sqrt(maxOf(0f, 2f + d - twoSqrt2 * u))
        point[1] = 0.5f * sqrt(maxOf(0f, 2f - d + twoSqrt2 * v)) - 0.5f * sqrt(maxOf(0f, 2f - d - twoSqrt2 * v))
    }
}
