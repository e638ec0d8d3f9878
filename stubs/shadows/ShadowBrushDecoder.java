/*
 * Stands in for the native brush decoder behind the ink SDK's BrushDecoder (the maker's renderer,
 * which can't be had), as a Robolectric shadow: it reads the records that ShadowBrushEncoder
 * writes, one brush per nativeDecodeBrush.
 */
package shadows;

import com.renreria.ink.NativeHandles;
import com.renreria.ink.serialization.BrushDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Decoded values live in this shadow's own fields, so the nativeObject argument of every getter is
 * ignored and each getter returns what the last successful decode read.
 */
@Implements(value = BrushDecoder.class, isInAndroidSdk = false)
public class ShadowBrushDecoder {

    private ByteBuffer data;
    private byte[][] shapeTextures = new byte[0][];
    private byte[][] fillTextures = new byte[0][];
    private float spacing;
    private float scattering;
    private byte rotationMode;
    private float fillWidth;
    private float fillHeight;
    private boolean randomizeFill;
    private byte blendMode;

    /**
     * The bytes are copied by absolute index, so the caller's buffer keeps its position, and later
     * changes to it do not reach the decoder.
     */
    @Implementation
    protected long nativeInitialize(ByteBuffer buffer, int bufferLength) {
        byte[] copy = new byte[bufferLength];
        for (int i = 0; i < bufferLength; i++) {
            copy[i] = buffer.get(i);
        }
        data = ByteBuffer.wrap(copy);
        return NativeHandles.register(this);
    }

    @Implementation
    protected void nativeFinalize(long nativeObject) {
        NativeHandles.release(nativeObject);
    }

    /** Reads the next record; false when none is left or the rest is not a whole record. */
    @Implementation
    protected boolean nativeDecodeBrush(long nativeObject) {
        if (data == null || !data.hasRemaining()) {
            return false;
        }
        try {
            shapeTextures = readTextures(data);
            spacing = data.getFloat();
            scattering = data.getFloat();
            rotationMode = data.get();
            fillTextures = readTextures(data);
            fillWidth = data.getFloat();
            fillHeight = data.getFloat();
            randomizeFill = data.get() != 0;
            blendMode = data.get();
            return true;
        } catch (BufferUnderflowException e) {
            data.position(data.limit());
            return false;
        }
    }

    private static byte[][] readTextures(ByteBuffer in) {
        byte[][] textures = new byte[length(in)][];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = new byte[length(in)];
            in.get(textures[i]);
        }
        return textures;
    }

    private static int length(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new BufferUnderflowException();
        }
        return length;
    }

    @Implementation
    protected byte nativeGetBlendMode(long nativeObject) {
        return blendMode;
    }

    @Implementation
    protected ByteBuffer nativeGetFillTexture(long nativeObject, int textureIndex) {
        return ByteBuffer.wrap(fillTextures[textureIndex]);
    }

    @Implementation
    protected float nativeGetFillHeight(long nativeObject) {
        return fillHeight;
    }

    @Implementation
    protected float nativeGetFillWidth(long nativeObject) {
        return fillWidth;
    }

    @Implementation
    protected int nativeGetFillTexturesCount(long nativeObject) {
        return fillTextures.length;
    }

    @Implementation
    protected byte nativeGetRotationMode(long nativeObject) {
        return rotationMode;
    }

    @Implementation
    protected float nativeGetScattering(long nativeObject) {
        return scattering;
    }

    @Implementation
    protected ByteBuffer nativeGetShapeTexture(long nativeObject, int shapeIndex) {
        return ByteBuffer.wrap(shapeTextures[shapeIndex]);
    }

    @Implementation
    protected int nativeGetShapeTexturesCount(long nativeObject) {
        return shapeTextures.length;
    }

    @Implementation
    protected float nativeGetSpacing(long nativeObject) {
        return spacing;
    }

    @Implementation
    protected boolean nativeGetRandomizeFill(long nativeObject) {
        return randomizeFill;
    }
}
