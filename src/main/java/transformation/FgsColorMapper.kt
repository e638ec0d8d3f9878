/*
 * project shrinks a square point in place by sqrt(r² − x²y²)/r, so the corner (1, 1) lands at
 * about (0.707, 0.707), and unproject solves that equation back for x and y.
 */
package transformation

import app.colorspace.ColorMapper
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Fernandez-Guasti squircular mapping between the square and the disk.
 */
class FgsColorMapper : ColorMapper {
    override fun project(point: FloatArray) {
        val x = point[0]
        val y = point[1]
        val r2 = x * x + y * y
        // The origin stays where it is, which skips dividing by its zero radius.
        if (r2 == 0f) return
        val f = sqrt(maxOf(0f, r2 - x * x * y * y)) / sqrt(r2)
        point[0] = x * f
        point[1] = y * f
    }

    override fun unproject(point: FloatArray) {
        val u = point[0]
        val v = point[1]
        // On an axis both directions are the identity, and returning here also avoids dividing by
        // u or v below.
        if (abs(u) < 1e-6f || abs(v) < 1e-6f) return
        val w = u * u + v * v
        val root = sqrt(maxOf(0f, w - sqrt(maxOf(0f, w * (w - 4f * u * u * v * v)))))
        val s = sign(u * v) / sqrt(2f)
        // The result is clamped to the square's range [-1, 1].
        point[0] = (s / v * root).coerceIn(-1f, 1f)
        point[1] = (s / u * root).coerceIn(-1f, 1f)
    }
}
