package app.bradalix.io

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import app.device.LayerScaler

/**
 * The geometry of an exported page: the page is written at its pixel size, so the view box is the
 * page size and the content needs no further transform.
 */
class GraphicsConfiguration(
    context: Context,
    pageWidth: Int,
    pageHeight: Int,
    density: Float,
    /** The scale of the page content. */
    val scale: Float,
) {
    val viewBoxWidth: Float = pageWidth.toFloat()
    val viewBoxHeight: Float = pageHeight.toFloat()
    val bitmapWidth: Int = pageWidth
    val bitmapHeight: Int = pageHeight
    val isLandscape: Boolean = pageWidth > pageHeight
    val pageRect = RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat())

    /** Maps image positions between the screen and the page. */
    val selectionStyle = LayerScaler(context.resources, pageWidth, pageHeight, density)

    /** The transform of the image and path groups. */
    val transform: Matrix
        get() = Matrix()
}
