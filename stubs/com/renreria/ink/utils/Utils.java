/*
 * Stand-in for the ink SDK's Utils (the maker's renderer, which can't be had): direct buffers in
 * native byte order, colour components, and rectangle helpers.
 */
package com.renreria.ink.utils;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Utils {

    private Utils() {
    }

    public static void alertAndAssert(String message) {
        Log.e("WILL", message);
        throw new AssertionError(message);
    }

    /**
     * The colour's components as a, r, g, b in 0..1.
     */
    public static float[] colorToArray(int color) {
        return new float[] {Color.alpha(color) / 255f, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f};
    }

    public static ByteBuffer createNativeByteBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    public static FloatBuffer createNativeFloatBuffer(int capacity) {
        return createNativeByteBuffer(capacity * 4).asFloatBuffer();
    }

    /**
     * A new direct buffer holding size values of source from offset.
     */
    public static FloatBuffer createNativeFloatBuffer(FloatBuffer source, int offset, int size) {
        FloatBuffer buffer = createNativeFloatBuffer(size);
        copyFloatBuffer(source, buffer, offset, 0, size);
        return buffer;
    }

    public static FloatBuffer createNativeFloatBuffer(float[] source, int offset, int size) {
        FloatBuffer buffer = createNativeFloatBuffer(size);
        buffer.put(source, offset, size);
        buffer.rewind();
        return buffer;
    }

    /**
     * The buffer itself when it holds capacity bytes, else a new one.
     */
    public static ByteBuffer reallocNativeByteBuffer(ByteBuffer buffer, int capacity) {
        if (buffer != null && buffer.capacity() >= capacity) {
            buffer.clear();
            return buffer;
        }
        return createNativeByteBuffer(capacity);
    }

    public static FloatBuffer reallocNativeFloatBuffer(FloatBuffer buffer, int capacity) {
        if (buffer != null && buffer.capacity() >= capacity) {
            buffer.clear();
            return buffer;
        }
        return createNativeFloatBuffer(capacity);
    }

    /**
     * Copies count values by absolute index; the positions of both buffers stay.
     */
    public static void copyFloatBuffer(FloatBuffer source, FloatBuffer destination, int sourceOffset, int destinationOffset, int count) {
        for (int i = 0; i < count; i++) {
            destination.put(destinationOffset + i, source.get(sourceOffset + i));
        }
    }

    public static boolean isInsideRect(float x, float y, float left, float top, float width, float height) {
        return x >= left && y >= top && x <= left + width && y <= top + height;
    }

    /**
     * Makes the rectangle empty (NaN), so that a first union sets it.
     */
    public static void invalidateRectF(RectF rect) {
        rect.set(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public static boolean isValidRectF(RectF rect) {
        return !(Float.isNaN(rect.left) || Float.isNaN(rect.top) || Float.isNaN(rect.right) || Float.isNaN(rect.bottom));
    }

    /**
     * Grows rect to hold other; an empty (NaN) rectangle adds nothing.
     */
    public static void uniteWith(RectF rect, RectF other) {
        if (!isValidRectF(other)) {
            return;
        }
        if (!isValidRectF(rect)) {
            rect.set(other);
            return;
        }
        rect.set(Math.min(rect.left, other.left), Math.min(rect.top, other.top),
                Math.max(rect.right, other.right), Math.max(rect.bottom, other.bottom));
    }
}
