package app.colorpicker

import kotlin.math.roundToInt

/**
 * The colour with its alpha scaled by this fraction (0..1): 0.5f blend 0xFF000000 is half-transparent
 * black.
 */
infix fun Float.blend(color: Int): Int {
    val alpha = ((color ushr 24) * this.coerceIn(0f, 1f)).roundToInt()
    return (alpha shl 24) or (color and 0x00FFFFFF)
}
