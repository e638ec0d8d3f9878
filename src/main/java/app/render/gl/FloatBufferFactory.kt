/*
 * Allocates a direct, native-ordered FloatBuffer holding floatCount floats, serving as a lazy
 * initializer for GL buffers.
 */
package app.render.gl

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class FloatBufferFactory(val floatCount: Int) : () -> FloatBuffer {

    override fun invoke(): FloatBuffer = ByteBuffer.allocateDirect(floatCount * Float.SIZE_BITS / Byte.SIZE_BITS).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer()
    }
}
