package androidx.activity.result;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helper class that the app's code reaches under this name: static outlines of buffer calls.
 */
public final class Buffers {

    private Buffers() {
    }

    /**
     * The buffer in native byte order, viewed as floats.
     */
    public static FloatBuffer asNativeFloatBuffer(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * The builder's text with both strings appended.
     */
    public static String appendBoth(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
