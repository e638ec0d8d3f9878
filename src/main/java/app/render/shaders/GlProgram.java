/*
 * Base holding a GL program handle, with each subclass supplying its own brush factory.
 */
package app.render.shaders;

import android.content.Context;

import com.renreria.ink.rasterization.StrokeBrush;

public abstract class GlProgram {
    public int programHandle;

    public GlProgram(int handle) {
        programHandle = handle;
    }

    public abstract StrokeBrush createBrush(Context context);
}
