/*
 * Renders a round color-wheel bitmap when subscribed as a Single. It walks one quadrant of a
 * square and maps each point inside the unit disk through the ColorMapper. Each point writes four
 * mirrored pixels into two arrays, which become two bitmaps drawn one over the other; a cleared
 * ring then trims the edge. Pixels outside the disk keep the value 0, which is fully transparent
 * in ARGB_8888.
 */
package app.colorpicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import app.colorspace.ColorMapper
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class CircularBitmapFactory<T>(
    private val radius: Int,
    private val pixelMapper: ColorMapper
) : SingleOnSubscribe<Bitmap> {
    override fun subscribe(callback: SingleEmitter<Bitmap>) {
        // The square is padded 3 pixels beyond the radius; for example, radius 100 gives
        // background 103 and a 206-pixel square.
        val background = radius + 3
        val diameter = background * 2
        val bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        val hsvBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val hsvPixels = IntArray(diameter * diameter)
        val hsvAlphaPixels = IntArray(diameter * diameter)
        val coordinate = FloatArray(2)

        // Both ranges are inclusive, so the quadrant includes the centre row and column.
        // Normalized values run from -1.0 at index 0 to 0.0 at index background.
        for (x in 0..background) {
            for (y in 0..background) {
                val normalizedX = (x - background).toFloat() / background
                val normalizedY = (y - background).toFloat() / background
                coordinate[0] = normalizedX
                coordinate[1] = normalizedY
                if (normalizedY * normalizedY + normalizedX * normalizedX <= 1.0f) {
                    // The lines below read coordinate after this call, so they use whatever map
                    // leaves in the array rather than the normalized input.
                    pixelMapper.map(coordinate)
                    // Each point of one quadrant is mirrored into the other three.
                    val yOffset = y * diameter
                    val mirrorYOffset = (diameter - y - 1) * diameter
                    val top = yOffset + x - 1
                    val bottom = yOffset + diameter - x
                    val mirrorTop = mirrorYOffset + x - 1
                    val mirrorBottom = mirrorYOffset + diameter - x
                    hsvPixels[top] = 1.0f - (coordinate[0] + 1.0f) / 2.0f blend -1
                    hsvPixels[bottom] = 1.0f - (1.0f - coordinate[0]) / 2.0f blend -1
                    hsvPixels[mirrorTop] = 1.0f - (1.0f + coordinate[0]) / 2.0f blend -1
                    hsvPixels[mirrorBottom] = 1.0f - (1.0f - coordinate[0]) / 2.0f blend -1

                    hsvAlphaPixels[top] = (1 + coordinate[1]) / 2.0f blend -0x1000000
                    hsvAlphaPixels[bottom] = (1 + coordinate[1]) / 2.0f blend -0x1000000
                    hsvAlphaPixels[mirrorTop] = (1.0f - coordinate[1]) / 2.0f blend -0x1000000
                    hsvAlphaPixels[mirrorBottom] = (1.0f - coordinate[1]) / 2.0f blend -0x1000000
                }

            }
        }

        bitmap.setPixels(hsvPixels, 0, diameter, 0, 0, diameter, diameter)
        hsvBitmap.setPixels(hsvAlphaPixels, 0, diameter, 0, 0, diameter, diameter)
        // The second bitmap is drawn over the first with a default paint, then recycled because it
        // is only a local intermediate.
        canvas.drawBitmap(hsvBitmap, 0f, 0f, null)
        hsvBitmap.recycle()
        val mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.isDither = true
        mPaint.style = Paint.Style.STROKE
        mPaint.color = 0
        mPaint.strokeWidth = 6.0f
        mPaint.isFilterBitmap = true
        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // The 6-pixel stroke is centred on radius background, so it clears from background-3 to
        // background+3. With radius 100 that is 100 to 106, leaving a disk of exactly the
        // requested radius.
        canvas.drawCircle(background.toFloat(), background.toFloat(), background.toFloat(), mPaint)
        callback.onSuccess(bitmap)
    }
}
