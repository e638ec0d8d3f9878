package com.renreria.ink.serialization;

import android.graphics.Bitmap;

import com.renreria.ink.WILLLoader;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Collects particle brushes into a native encoder and hands out the encoded bytes.
 */
public class BrushEncoder {

    /**
     * Logger.
     */
    private static final Logger logger = new Logger(BrushEncoder.class, true);
    /**
     * Native object handle.
     */
    public long handle;
    private ByteBuffer encodedDataBuffer;

    static {
        // load the WILL native library
        WILLLoader.loadLibrary();
    }

    /**
     * Convert bitmaps to PNG-encoded byte arrays.
     * @param res           Bitmaps to convert.
     * @return bytes        PNG bytes of each bitmap.
     */
    private static byte[][] bitmapArrayToByte2dArray(Bitmap[] res) {
        // An empty input gives an empty outer array. A null element throws NullPointerException.
        byte[][] bytes = new byte[res.length][];

        // Starts at -1 and is incremented before use, so the first bitmap lands in slot 0.
        int index = -1;
        for (Bitmap bmp : res) {
            index += 1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bytes[index] = baos.toByteArray();

            // Closing a ByteArrayOutputStream has no effect. Any exception is only printed.
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return bytes;
    }

    // ------------------------------------------------------------------ //
    // Public constructors

    /**
     * Creates new BrushEncoder ready to use.
     */
    public BrushEncoder() {
        handle = nativeInitialize();
    }

    // ------------------------------------------------------------------ //
    // Public API


    /**
     * Encode brush data to buffer.
     * @param paintData Brush data to encode.
     */
    public void encodeBrush(BrushData paintData) {

        // Throws if paintData has been recycled. A null rotation or blend mode throws
        // NullPointerException further down.
        byte[][] fillTextureData = bitmapArrayToByte2dArray(paintData.getFillTextures());
        byte[][] shapeTextureData = bitmapArrayToByte2dArray(paintData.getShapeTextures());

        nativeAddParticlesPaint(handle,
                shapeTextureData,
                paintData.getSpacing(),
                paintData.getScattering(),
                paintData.getRotationMode().getValue(),
                fillTextureData,
                paintData.getFillTextureWidth(),
                paintData.getFillTextureHeight(),
                paintData.shouldRandomizeFill(),
                paintData.getBlendMode().getValue());
    }

    /**
     * Finalizes encoder object.
     * @throws Throwable Finalize error.
     */
    @Override
    public void finalize() throws Throwable {
        // Releases the native encoder. The handle is not cleared afterwards.
        nativeFinalize(handle);
        encodedDataBuffer = null; // release buffer
    }


    /**
     * Returns encoded brush data.
     * @return Encoded brush data.
     */
    public ByteBuffer getEncodedData() {

        // The size is read first so the reused buffer is grown to fit. When it is 0, nothing is
        // copied and the returned buffer holds no new data.
        int encodedDataLength = getEncodedDataSizeInBytes();
        encodedDataBuffer = Utils.reallocNativeByteBuffer(encodedDataBuffer, encodedDataLength);
        ((Buffer) encodedDataBuffer).position(0);
        if (encodedDataLength > 0) {
            // Rewinds the native buffer so put() copies from its start. If it held more than the
            // reported size, put() would throw BufferOverflowException.
            ByteBuffer encodedData = nativeGetEncodedData(handle);
            ((Buffer) encodedData).position(0);
            encodedDataBuffer.put(encodedData);
            ((Buffer) encodedDataBuffer).position(0);
        }
        // Returns the same buffer object on every call, positioned at 0. A later call overwrites
        // its content.
        return encodedDataBuffer;
    }

    /**
     * Returns size of encoded brush data in bytes.
     * @return Length of encoded data.
     */
    public int getEncodedDataSizeInBytes() {
        return nativeGetEncodedDataSizeInBytes(handle);
    }

    // ------------------------------------------------------------------ //
    // Native methods

    /**
     * Natively add particle brush data to the encoder.
     * @param nativeObject       Native handle of the encoder C++ object.
     * @param shapesTextures     Shape textures.
     * @param spacing            Paint spacing.
     * @param scattering         Paint scattering.
     * @param rotationMode       Rotation mode.
     * @param fillTextures       Fill textures.
     * @param fillTextureWidth   Fill texture width.
     * @param fillTextureHeight  Fill texture height.
     * @param randomizeFill      Randomize fill.
     * @param blendMode          Blend mode.
     */
    private native void nativeAddParticlesPaint(long nativeObject,
                                                byte[][] shapesTextures,
                                                float spacing,
                                                float scattering,
                                                byte rotationMode,
                                                byte[][] fillTextures,
                                                float fillTextureWidth,
                                                float fillTextureHeight,
                                                boolean randomizeFill,
                                                byte blendMode);

    /**
     * Natively get encoded brush data.
     * @param nativeObject             Native handle of the encoder C++ object.
     * @return                         Encoded brush data.
     */
    private native ByteBuffer nativeGetEncodedData(long nativeObject);

    /**
     * Natively get encoded data size in bytes.
     * @param nativeObject             Native handle of the encoder C++ object.
     * @return length                  Size of encoded data in bytes.
     */
    private native int nativeGetEncodedDataSizeInBytes(long nativeObject);
    /**
     * Native initialize method.
     * @return Encoder handle.
     */
    private native long nativeInitialize();
    /**
     * Finalize native object.
     * @param nativeObject Native handle of the encoder C++ object.
     */
    private native void nativeFinalize(long nativeObject);
}
