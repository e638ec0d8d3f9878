/*
 * Stands in for the app's native BambooPaper library behind
 * com.renreria.bamboopapertab.utils.BitmapUtils (the maker's native code, which can't be had), as a
 * Robolectric shadow: each pixel of dest is the average of the source pixels that it covers.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// named by string, so that this file builds while BitmapUtils is out of the build
@Implements(className = "com.renreria.bamboopapertab.utils.BitmapUtils", isInAndroidSdk = false)
public class ShadowBitmapUtils {

    @Implementation
    protected static void downsampleAveraged(Bitmap source, Bitmap dest) {
        int sw = source.getWidth(), sh = source.getHeight(), dw = dest.getWidth(), dh = dest.getHeight();
        int[] in = new int[sw * sh];
        source.getPixels(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            int y0 = dy * sh / dh, y1 = Math.max(y0 + 1, (dy + 1) * sh / dh);
            for (int dx = 0; dx < dw; dx++) {
                int x0 = dx * sw / dw, x1 = Math.max(x0 + 1, (dx + 1) * sw / dw);
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                for (int y = y0; y < y1 && y < sh; y++) {
                    for (int x = x0; x < x1 && x < sw; x++) {
                        int c = in[y * sw + x];
                        int alpha = Color.alpha(c);
                        a += alpha;
                        r += Color.red(c) * alpha;
                        g += Color.green(c) * alpha;
                        b += Color.blue(c) * alpha;
                        n++;
                    }
                }
                // colours weighted by their alpha, so transparent pixels add no colour
                out[dy * dw + dx] = n == 0 || a == 0 ? Color.TRANSPARENT
                        : Color.argb((int) (a / n), (int) (r / a), (int) (g / a), (int) (b / a));
            }
        }
        dest.setPixels(out, 0, dw, 0, 0, dw, dh);
    }
}
