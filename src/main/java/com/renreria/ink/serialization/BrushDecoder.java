package com.renreria.ink.serialization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renreria.ink.WILLException;
import com.renreria.ink.WILLLoader;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;
import com.renreria.ink.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads brush data through the native decoder at handle. Every getter asks the native side
 * directly and keeps no Java-side state.
 */
public class BrushDecoder {

    /**
     * Logger.
     */
    private static final Logger logger = new Logger(BrushDecoder.class, true);
    /**
     * Go to the next brush.
     * @return True or false.
     */
    private native boolean nativeDecodeBrush(long nativeObject);
    /**
     * Returns the native result of moving to the next brush.
     */
    public boolean decodeNextBrush() {
        return nativeDecodeBrush(handle);
    }

    /**
     * Native object handle.
     */
    public long handle;

    static {
        // load the WILL native library
        WILLLoader.loadLibrary();
    }

    // ------------------------------------------------------------------ //
    // Public API

    /**
     * Returns texture blend mode.
     * @return Texture blend mode enum value.
     */
    public BlendMode getBlendMode() {
        // Turns the native byte into an enum with BlendMode.fromByte.
        return BlendMode.fromByte(nativeGetBlendMode(handle));
    }
    /**
     * Returns a decoded fill texture.
     * @param index Texture index.
     * @return Bitmap.
     */
    public Bitmap getFillTexture(int index) {
        byte[] pngBytes;
        // Copies capacity() bytes, so the native buffer must come back with position 0 and limit
        // at capacity. Otherwise get() throws BufferUnderflowException.
        ByteBuffer nativeByteBuffer = nativeGetFillTexture(handle, index);
        pngBytes = new byte[nativeByteBuffer.capacity()];
        nativeByteBuffer.get(pngBytes);
        // BitmapFactory returns null if the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
    }
    /**
     * Returns texture height.
     * @return Height.
     */
    public float getFillTextureHeight() {
        return nativeGetFillHeight(handle);
    }
    /**
     * Returns texture width.
     * @return Width.
     */
    public float getFillTextureWidth() {
        return nativeGetFillWidth(handle);
    }
    /**
     * Returns texture count.
     * @return Texture count.
     */
    public int getFillTexturesCount() {
        return nativeGetFillTexturesCount(handle);
    }
    /**
     * Returns the rotation mode of the paint.
     * @return Rotation mode enum value.
     */
    public RotationMode getRotationMode() {
        return RotationMode.fromByte(nativeGetRotationMode(handle));
    }
    /**
     * Returns the scattering of the paint.
     * @return Scattering float value.
     */
    public float getScattering() {
        return nativeGetScattering(handle);
    }
    /**
     * Returns a decoded shape texture.
     * @param shapeIndex Index of the shape in the array.
     * @return Bitmap.
     */
    public Bitmap getShapeTexture(int shapeIndex) {
        byte[] pngBytes;
        // Follows the same buffer rules as getFillTexture, with the same null result for bytes
        // that cannot be decoded.
        ByteBuffer nativeByteBuffer = nativeGetShapeTexture(handle, shapeIndex);
        pngBytes = new byte[nativeByteBuffer.capacity()];
        nativeByteBuffer.get(pngBytes);
        return BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
    }
    /**
     * Returns shape count.
     * @return Shape count.
     */
    public int getShapeTexturesCount() {
        return nativeGetShapeTexturesCount(handle);
    }
    /**
     * Returns the spacing of the paint.
     * @return Spacing float value.
     */
    public float getSpacing() {
        return nativeGetSpacing(handle);
    }
    /**
     * Should randomize fill texture or not.
     * @return Boolean value.
     */
    public boolean shouldRandomizeFill() {
        return nativeGetRandomizeFill(handle);
    }

    // ------------------------------------------------------------------ //
    // Public constructors

    /**
     * Creates new BrushDecoder ready to use.
     * @param buffer Brush data to decode.
     */
    public BrushDecoder(ByteBuffer buffer) {
        // Passes limit() as the length, not remaining(). The buffer's position is neither used nor
        // advanced here.
        handle = nativeInitialize(buffer, buffer.limit());
    }

    /**
     * Creates new BrushDecoder ready to use.
     * @param buffer Buffer to decode.
     * @param length Brush data length.
     */
    public BrushDecoder(ByteBuffer buffer, int length) {
        // At least length bytes must remain after the current position.
        if ((buffer.limit() - buffer.position()) < length) {
            throw new WILLException("Invalid buffer limit.");
        }
        // The slice starts at the current position and shares the source's content. The source
        // position then moves past the brush so the bytes that follow can be read next. For
        // example, position 10 and length 50 give a slice over bytes 10 to 59, and the source
        // position becomes 60.
        ByteBuffer brushBuffer = buffer.slice();
        ((Buffer) brushBuffer).limit(length);
        ((Buffer) buffer).position(buffer.position() + length);
        // The native side sees only the sliced brush bytes.
        handle = nativeInitialize(brushBuffer, brushBuffer.limit());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                nativeFinalize(handle);
                handle = 0;
            }
        } finally {
            super.finalize();
        }
    }

    // ------------------------------------------------------------------ //
    // Native methods

    /**
     * Gets texture blend mode.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Blend mode natively.
     */
    private native byte nativeGetBlendMode(long nativeObject);
    /**
     * Gets texture.
     * @param nativeObject Native handle of the decoder C++ object.
     * @param textureIndex Texture index.
     * @return Encoded texture natively.
     */
    private native ByteBuffer nativeGetFillTexture(long nativeObject,
                                                     int textureIndex);
    /**
     * Gets the native texture height.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Texture height natively.
     */
    private native float nativeGetFillHeight(long nativeObject);
    /**
     * Gets the native texture width.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Texture width natively.
     */
    private native float nativeGetFillWidth(long nativeObject);
    /**
     * Gets the number of native textures.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Number of textures natively.
     */
    private native int nativeGetFillTexturesCount(long nativeObject);
    /**
     * Gets native rotation mode.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Rotation mode based on the paint natively.
     */
    private native byte nativeGetRotationMode(long nativeObject);
    /**
     * Gets native paint scattering.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Scattering natively.
     */
    private native float nativeGetScattering(long nativeObject);
    /**
     * Gets paint shape.
     * @param nativeObject Native handle of the decoder C++ object.
     * @param shapeIndex Index of the shape in the array.
     * @return Shape encoded natively.
     */
    private native ByteBuffer nativeGetShapeTexture(long nativeObject,
                                                      int shapeIndex);
    /**
     * Gets number of shapes.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Number of shapes natively.
     */
    private native int nativeGetShapeTexturesCount(long nativeObject);
    /**
     * Get the spacing of the paint.
     * @param nativeObject Native handle of the decoder C++ object.
     * @return Spacing natively.
     */
    private native float nativeGetSpacing(long nativeObject);

    /**
     * Gets whether the fill texture should be randomized.
     */
    private native boolean nativeGetRandomizeFill(long nativeObject);

    /**
     * Native initialize method.
     * @param buffer Brush data to decode.
     * @param bufferLength Brush data length.
     * @return Decoder handle.
     */
    private native long nativeInitialize(ByteBuffer buffer, int bufferLength);
    /**
     * Finalize native object.
     * @param nativeObject Native handle of the decoder C++ object.
     */
    private native void nativeFinalize(long nativeObject);
}
