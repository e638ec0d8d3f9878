/*
 * Selection styles for palette slots: none, or a zoom with a scale and duration; NONE is an alias
 * of NoMagnification.
 */
package app.palette

sealed class Magnification {
    object NoMagnification : Magnification()

    data class Zoom(val scale: Float = 1.5f, val duration: Long = 120) : Magnification() {
        override fun toString(): String = "Magnification(scale=$scale, duration=$duration)"
    }

    companion object {
        val NONE = NoMagnification
    }
}
