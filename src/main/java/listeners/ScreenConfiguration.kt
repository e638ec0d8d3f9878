/*
 * Screen size, input transform and orientation; @JvmField exposes each property to Java as a plain
 * field.
 */
package listeners

import android.graphics.Matrix
import app.drawing.StrokeRenderer2

data class ScreenConfiguration(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val inputTransformation: Matrix,
    @JvmField val orientation: StrokeRenderer2.Orientation
)
