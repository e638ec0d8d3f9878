/*
 * Helpers that copy a count of floats from the start of one FloatBuffer into another and allocate
 * direct float buffers.
 */
package app.drawing;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class BufferUtils {
    public static void copyFloats(FloatBuffer source, FloatBuffer target, int count) {
        // Both buffers are rewound first, so copying always starts at index 0 and leaves each
        // buffer positioned at count.
        source.position(0);
        target.position(0);
        for (int index = 0; index < count; index++) {
            target.put(source.get());
        }
    }

    public static FloatBuffer allocateFloatBuffer(int count) {
        // Each float takes four bytes, (count * 32) / 8, so 10 floats take 40 bytes.
        return androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect((count * 32) / 8));
    }
}
