package frame;

import android.app.Activity;
import android.view.Choreographer;

import app.render.surface.RenderSurface;

/**
 * Asks the renderer to show its frame once per display frame after a change (request()), as long
 * as the activity is not finishing.
 */
public final class FrameSink implements Choreographer.FrameCallback {
    public final Activity activity;
    public final RenderSurface<?> renderer;
    private boolean pending;

    public FrameSink(Activity activity, RenderSurface<?> renderer) {
        this.activity = activity;
        this.renderer = renderer;
    }

    public void request() {
        if (!pending && !activity.isFinishing()) {
            pending = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        pending = false;
        if (!activity.isFinishing()) {
            renderer.requestRender();
        }
    }
}
