/*
 * Draws one bitmap as a textured quad with OpenGL ES 2.0, placed inside a container rectangle that
 * may be rotated. uploadTexture turns the bitmap into a GL texture and fills the texture matrix
 * and source corner buffers. layout then uses the texture size to compute the clip, full and
 * container bounds, and writes the destination corners relative to the container center. draw
 * builds a projection that translates and rotates to that center and issues the draw. The direct
 * buffers carry state between these calls, so upload, then layout, must run before draw, all with
 * a current GL context.
 */
package app.render.gl

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20.*
import android.view.Gravity
import app.geometry.isPointInRotatedRect
import app.render.shaders.ShaderProgram
import app.touch.GlUtils.loadTexture
import app.util.toPixels
import java.nio.FloatBuffer

class TexturedQuad(val name: String, val borderWidth: Int, val reverseRotation: Boolean) {

    /**
     * Setting a different mode rewrites the colour filter: RGB 1 for FILTER_MODE_ENLARGE,
     * otherwise LIGHTING_FACTOR, with alpha kept at 1. Assigning the current value writes nothing.
     */
    var filterMode: Int = FILTER_MODE_ENLARGE
        set(value) {
            if (field != value) {
                val factor: Float = if (value == FILTER_MODE_ENLARGE) 1f else LIGHTING_FACTOR
                this.colorFilterBuffer.apply {
                    // The position is reset before and after, so the write starts at index 0 and
                    // glUniform4fv later reads all four values.
                    position(0)
                    put(factor).put(factor).put(factor).put(1f)
                    position(0)
                }
                field = value
            }
        }

    /**
     * Passed to Gravity.apply in layout to place both the clip box and the texture-sized box
     * inside the container.
     */
    var gravity: Int = Gravity.CENTER

    /**
     * baseRotation is in degrees and is applied to the corners in layout; rotation is in radians,
     * as draw and layout both convert it with Math.toDegrees.
     */
    var baseRotation: Float = 0f
    var rotation: Float = 0f

    /**
     * -1 means no texture; uploadTexture deletes the previous texture only when the id is above 0.
     */
    var textureId: Int = -1
    var textureWidth: Int = 0
    var textureHeight: Int = 0

    /**
     * containerBounds copies the layout bounds; clipBounds, the visible image area, is what
     * hitTest uses; fullBounds is the texture-sized area, in the same absolute coordinates.
     */
    val containerBounds: RectF = RectF()
    val fullBounds: RectF = RectF()
    val clipBounds: RectF = RectF()

    /**
     * Allocated on first access; 16-float buffers hold 4x4 matrices, position buffers four x,y
     * pairs, the colour filter one RGBA value.
     */
    val textureMatrixBuffer by lazy(FloatBufferFactory(16))

    val projectionMatrixArray = FloatArray(16)
    val projectionMatrixBuffer by lazy(FloatBufferFactory(16))

    val srcPositionBuffer by lazy(FloatBufferFactory(PRIMITIVE_BUFFER_LEN * 2))
    val dstPositionBuffer by lazy(FloatBufferFactory(PRIMITIVE_BUFFER_LEN * 2))
    val colorFilterBuffer by lazy(FloatBufferFactory(PRIMITIVE_BUFFER_LEN))

    private val containerRect:Rect = Rect()
    private val drawRect:Rect = Rect()
    private val rotationMatrix: Matrix = Matrix()
    private val corners: FloatArray = FloatArray(8)

    init {
        // The filterMode setter writes only on change, so the default FILTER_MODE_ENLARGE state is
        // written here as neutral RGBA 1, 1, 1, 1.
        colorFilterBuffer.apply {
            position(0)
            put(1f).put(1f).put(1f).put(1f)
            position(0)
        }
    }

    /**
     * Tests the point against clipBounds rotated by rotation about the container center, so hits
     * follow the rotated container.
     */
    fun hitTest(x: Float, y: Float, rotationMatrix:Matrix): Boolean =
        isPointInRotatedRect(x,y,clipBounds,rotation,containerBounds.centerX(),containerBounds.centerY(),rotationMatrix)

    fun draw(program: ShaderProgram, framebufferWidth: Int, framebufferHeight: Int) {

        // Pixel-space projection with top 0 and bottom framebufferHeight, so y grows downward like
        // view coordinates. Translating to the container center and rotating about z places the
        // center-relative corners from layout.
        android.opengl.Matrix.orthoM(projectionMatrixArray, 0, 0f, framebufferWidth.toFloat(), framebufferHeight.toFloat(), 0f, 0f, 1f)
        android.opengl.Matrix.translateM(projectionMatrixArray, 0, containerBounds.centerX(), containerBounds.centerY(), 0f)
        android.opengl.Matrix.rotateM(projectionMatrixArray, 0, Math.toDegrees(rotation.toDouble()).toFloat(), 0f, 0f, 1f)

        projectionMatrixBuffer.apply {
            position(0)
            put(projectionMatrixArray)
            position(0)
        }

        val projectionMatrix: FloatBuffer = projectionMatrixBuffer
        val textureId: Int = textureId
        val textureMatrix: FloatBuffer = textureMatrixBuffer
        val dstPosition: FloatBuffer = dstPositionBuffer
        val srcPosition: FloatBuffer = srcPositionBuffer
        val colorFilter: FloatBuffer = colorFilterBuffer

        glUseProgram(program.programId)
        // With no array buffer bound, glVertexAttribPointer reads the client-side FloatBuffers
        // below instead of offsets into a buffer object.
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glEnable(GL_BLEND)
        // GL_ONE for the source factor suits colours already multiplied by alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)

        projectionMatrix.apply { position(0) }.also {
            glUniformMatrix4fv(program.projectionMatrixLocation, 1, false, it)
        }

        textureMatrix.apply { position(0) }.also {
            glUniformMatrix4fv(program.textureMatrixLocation, 1, false, it)
        }

        // Both attributes take two floats per vertex in the same corner order, so vertex i pairs
        // destination corner i with texel corner i.
        dstPosition.apply { position(0) }.also {
            glVertexAttribPointer(program.dstPositionLocation, 2, GL_FLOAT, false, 0, it)
            glEnableVertexAttribArray(program.dstPositionLocation)
        }

        srcPosition.apply { position(0) }.also {
            glVertexAttribPointer(program.srcPositionLocation, 2, GL_FLOAT, false, 0, it)
            glEnableVertexAttribArray(program.srcPositionLocation)
        }

        colorFilter.apply { position(0) }.also {
            glUniform4fv(program.colorFilterLocation,1,it)
        }

        // The texture goes on unit 1 and the sampler uniform is set to 1; changing the unit means
        // changing both.
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D,textureId)
        glUniform1i(program.textureLocation,1)
        // Four strip vertices ordered top-left, top-right, bottom-left, bottom-right form two
        // triangles covering the rectangle.
        glDrawArrays(GL_TRIANGLE_STRIP,0,4)
    }

    /**
     * Uploads the bitmap as a GL texture and records its ID and size.
     */
    fun uploadTexture(bitmap: Bitmap) {
        // The old texture is deleted before a new one is loaded; glGetError then reads and clears
        // a pending GL error.
        textureId.let { id: Int ->
            if (id > 0) {
                intArrayOf(id).let {
                    glDeleteTextures(1, it, 0)
                }
                glGetError()
            }
        }
        this.textureId = loadTexture(bitmap, -1)
        this.textureWidth = bitmap.width
        this.textureHeight = bitmap.height

        val textureWidth: Float = this.textureWidth.toFloat()
        val textureHeight: Float = this.textureHeight.toFloat()
        // Bounds of plus and minus width and height scale x by 1/width and y by 1/height with no
        // offset, so texel (width, height) maps to (1, 1).
        val textureMatrix: FloatArray = FloatArray(16).apply {
            android.opengl.Matrix.orthoM(this, 0, -textureWidth, textureWidth, -textureHeight, textureHeight, 0f, 1f)
        }

        textureMatrixBuffer.apply {
            position(0)
        }

        textureMatrixBuffer.apply {
            put(textureMatrix)
            position(0)
        }

        val srcWidth: Float = this.textureWidth.toFloat()
        val srcHeight: Float = this.textureHeight.toFloat()

        // Source corners in texels, in the same order as the destination corners that layout
        // writes.
        srcPositionBuffer.apply {
            position(0)
            put(0f).put(0f)
            put(srcWidth).put(0f)
            put(0f).put(srcHeight)
            put(srcWidth).put(srcHeight)
            position(0)
        }
    }

    fun layout(bounds: RectF, rotation: Float) {
        this.rotation = rotation

        containerBounds.set(bounds)

        val centerX: Float = bounds.centerX()
        val centerY: Float = bounds.centerY()

        containerRect.set(0,0,bounds.width().toPixels(), bounds.height().toPixels())

        // Half the container minus both borders, capped at the texture size: if toPixels gives
        // 200, borderWidth is 4 and the texture is 300 wide, 200 - 8 = 192 stays under the cap.
        val imageWidth: Int = bounds.width().times(0.5f).toPixels().minus(borderWidth * 2).coerceAtMost(textureWidth)
        val imageHeight: Int = bounds.height().times(0.5f).toPixels().minus(borderWidth * 2).coerceAtMost(textureHeight)

        // layout the clip bounds
        val outWidth: Int = imageWidth + (2 * borderWidth)
        val outHeight: Int = imageHeight + (2 * borderWidth)

        // Gravity places the bordered box in the container. Offsetting by minus half the container
        // makes it relative to the center, matching draw's translation, and the inset strips the
        // border.
        Gravity.apply(gravity,outWidth,outHeight, containerRect,drawRect)
        drawRect.offset(-bounds.width().times(0.5f).toPixels(),-bounds.height().times(0.5f).toPixels())
        drawRect.inset(borderWidth,borderWidth)

        // Adding the container center back gives clipBounds in absolute coordinates, imageWidth by
        // imageHeight.
        clipBounds.set(
            centerX + drawRect.left,
            centerY + drawRect.top,
            centerX + drawRect.left + imageWidth,
            centerY + drawRect.top + imageHeight
        )

        // layout the full bounds

        val shiftWidth: Int = textureWidth + (2 * borderWidth)
        // Placing the full texture size the same way leaves drawRect, which the quad corners below
        // come from.
        val shiftHeight: Int = textureHeight + (2 * borderWidth)

        Gravity.apply(gravity,shiftWidth,shiftHeight, containerRect,drawRect)
        drawRect.offset(-bounds.width().times(0.5f).toPixels(),-bounds.height().times(0.5f).toPixels())
        drawRect.inset(borderWidth,borderWidth)

        val fullBoundsLeft: Float = centerX + drawRect.left
        val fullBoundsTop: Float = centerY + drawRect.top

        fullBounds.set(
            fullBoundsLeft,
            fullBoundsTop,
            fullBoundsLeft + textureWidth,
            fullBoundsTop + textureHeight
        )

        // update the quad points
        corners[0] = drawRect.left.toFloat()
        // Corners go top-left, top-right, bottom-left, bottom-right.
        corners[1] = drawRect.top.toFloat()
        corners[2] = drawRect.right.toFloat()
        corners[3] = corners[1]
        corners[4] = corners[0]
        corners[5] = drawRect.bottom.toFloat()
        corners[6] = corners[2]
        corners[7] = corners[5]

        // With reverseRotation the container rotation is subtracted, cancelling the rotation draw
        // applies. The image keeps baseRotation as its orientation while its position still turns
        // with the container. Otherwise the two rotations add.
        val quadRotation: Float = if (reverseRotation) {
            baseRotation - Math.toDegrees(rotation.toDouble()).toFloat()
        } else {
            baseRotation
        }
        // The corners turn about the center of drawRect, not the container center.
        rotationMatrix.setRotate(quadRotation, drawRect.centerX().toFloat(), drawRect.centerY().toFloat())
        rotationMatrix.mapPoints(corners)

        dstPositionBuffer.apply {
            position(0)
            put(corners)
            position(0)
        }
    }

    companion object {

        const val FILTER_MODE_ENLARGE = 1

        private const val PRIMITIVE_BUFFER_LEN = 4

        private const val LIGHTING_FACTOR = 1.25f


    }

}
