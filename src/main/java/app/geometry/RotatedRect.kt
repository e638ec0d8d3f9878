package app.geometry

import android.graphics.Matrix
import android.graphics.RectF

/**
 * True when the point lies in rect turned by rotation (radians) around (centerX, centerY): the
 * point is turned back by the same angle, using matrix as scratch, and tested against rect.
 */
fun isPointInRotatedRect(x: Float, y: Float, rect: RectF, rotation: Float, centerX: Float, centerY: Float, matrix: Matrix): Boolean {
    matrix.setRotate(-Math.toDegrees(rotation.toDouble()).toFloat(), centerX, centerY)
    val point = floatArrayOf(x, y)
    matrix.mapPoints(point)
    return rect.contains(point[0], point[1])
}
