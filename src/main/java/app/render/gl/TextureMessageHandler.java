/*
 * Runs texture drawing and texture deletion as messages on the render surface. onPrepare and
 * postMessage queue a draw request that carries a render mode, onDrawFrame queues deletion of a
 * texture id, and createFrame carries out both when the message comes back. A draw holds the
 * inherited state's lock for the whole call.
 */
package app.render.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Message;

import app.render.MessageSource;
import app.render.surface.HandleResult;
import app.render.surface.RenderSurface;

public final class TextureMessageHandler extends ImageRenderer {
    public TextureMessageHandler(int layer, Context context, RenderSurface surface) {
        super(layer, context, surface);
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final HandleResult createFrame(Object obj) {
        HandleResult result = HandleResult.UNHANDLED;
        Message msg = (Message) obj;
        // Codes other than 2000 and 2002 return UNHANDLED.
        switch (msg.what) {
            case 2000:
                // Draw with the render mode carried by the message
                RenderState.RenderMode mode = (RenderState.RenderMode) msg.obj;
                // The draw runs only once the state is initialized, but the message counts as
                // handled either way.
                if (state.initialized) {
                    state.lock.lock();
                    try {
                        state.draw(surface, mode);
                    } finally {
                        state.lock.unlock();
                    }
                }
                result = HandleResult.HANDLED;
                break;
            case 2002:
                // Delete the texture whose id is carried in arg1
                int textureID = msg.arg1;
                // Ids of zero or below are skipped, and glGetError then clears any error flag the
                // delete raised.
                if (textureID > 0) {
                    GLES20.glDeleteTextures(1, new int[]{textureID}, 0);
                    GLES20.glGetError();
                }
                result = HandleResult.HANDLED;
                break;
        }
        return result;
    }

    @Override
    public final void onPrepare() {
        postMessage(false, RenderState.RenderMode.TEXTURE_AND_CANVAS_WITH_TRANSPARENT_GRAPHICS);
    }

    @Override
    public final void onDrawFrame(int texID) {
        Message m = ((MessageSource) surface.getRenderHandler()).obtainEmpty();
        m.what = 2002;
        m.arg1 = texID;
        surface.post(m);
    }

    public final void postMessage(boolean instantly, RenderState.RenderMode mode) {
        Message m = ((MessageSource) surface.getRenderHandler()).obtainEmpty();
        m.what = 2000;
        m.obj = mode;
        if (instantly) {
            surface.sendMessage(m);
        } else {
            surface.post(m);
        }
    }

}
