/*
 * Stands in for the native side of the ink SDK's DirectBrush (the maker's renderer, which can't be
 * had), as a Robolectric shadow: it keeps the brush settings that ShadowInkCanvas draws with.
 */
package shadows;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.DirectBrush;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DirectBrush.class, isInAndroidSdk = false)
public class ShadowDirectBrush {

    BlendMode blendMode;
    boolean gradientAntialiasing;

    @Implementation
    protected void nativeSetGradientAntialiazingEnabled(long brushHandle, boolean enable) {
        gradientAntialiasing = enable;
    }

    @Implementation
    protected void nativeSetBlendMode(long brushHandle, byte blendMode) {
        this.blendMode = BlendMode.fromByte(blendMode);
    }
}
