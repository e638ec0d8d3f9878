package app.bradalix.io

import android.content.Context
import android.graphics.Point
import settings.PreferenceSettings

/**
 * Gives the page geometry for synced pages: the canvas size and density the editor saved, or the
 * screen's while none is saved.
 */
class GraphicsConfigurationSource(private val context: Context, private val preferences: PreferenceSettings) {

    fun getConfiguration(scale: Float): GraphicsConfiguration {
        val metrics = context.resources.displayMetrics
        val canvas = Point()
        if (!preferences.loadCanvasSize(canvas)) {
            canvas.set(metrics.widthPixels, metrics.heightPixels)
        }
        val density = preferences.canvasDensity.takeIf { it > 0f } ?: metrics.density
        return GraphicsConfiguration(context, canvas.x, canvas.y, density, scale)
    }
}
