package listeners

import android.graphics.Matrix
import drawing.StrokeRenderer2

/**
 * Holds screen size, input transformation and orientation. Being a data class, instances compare
 * by value.
 */
data class ScreenConfiguration(
    val width: Int,
    val height: Int,
    val inputTransformation: Matrix,
    val orientation: StrokeRenderer2.Orientation
)
