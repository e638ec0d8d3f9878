/*
 * Stands in for the native brush encoder behind the ink SDK's BrushEncoder (the maker's renderer,
 * which can't be had), as a Robolectric shadow. Each particle brush becomes one binary record:
 * shape textures (count, then length and bytes of each), spacing, scattering, rotation mode, fill
 * textures (the same way), fill width and height, randomize fill and blend mode. ShadowBrushDecoder
 * reads the records back.
 */
package shadows;

import com.renreria.ink.NativeHandles;
import com.renreria.ink.serialization.BrushEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(value = BrushEncoder.class, isInAndroidSdk = false)
public class ShadowBrushEncoder {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Implementation
    protected long nativeInitialize() {
        return NativeHandles.register(this);
    }

    @Implementation
    protected void nativeFinalize(long nativeObject) {
        NativeHandles.release(nativeObject);
    }

    @Implementation
    protected void nativeAddParticlesPaint(long nativeObject, byte[][] shapesTextures, float spacing, float scattering,
                                           byte rotationMode, byte[][] fillTextures, float fillTextureWidth,
                                           float fillTextureHeight, boolean randomizeFill, byte blendMode) {
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeTextures(out, shapesTextures);
            out.writeFloat(spacing);
            out.writeFloat(scattering);
            out.writeByte(rotationMode);
            writeTextures(out, fillTextures);
            out.writeFloat(fillTextureWidth);
            out.writeFloat(fillTextureHeight);
            out.writeBoolean(randomizeFill);
            out.writeByte(blendMode);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeTextures(DataOutputStream out, byte[][] textures) throws IOException {
        out.writeInt(textures.length);
        for (byte[] texture : textures) {
            out.writeInt(texture.length);
            out.write(texture);
        }
    }

    @Implementation
    protected ByteBuffer nativeGetEncodedData(long nativeObject) {
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    @Implementation
    protected int nativeGetEncodedDataSizeInBytes(long nativeObject) {
        return bytes.size();
    }
}
