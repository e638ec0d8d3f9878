/*
 * Wraps one call to GestureModeHandler.applyGesture, with the touch listener's outer handler, a GL
 * element and three ints fixed at construction, so the call can be posted and run later.
 */
package app.listeners;

import app.render.gl.GlElement;

public final class GestureRunnable implements Runnable {
    public final GestureModeHandler.TouchListener host;
    public final GlElement item;
    public final int first;
    public final int second;
    public final int third;

    public GestureRunnable(GestureModeHandler.TouchListener host, GlElement item, int first, int second, int third) {
        this.host = host;
        this.item = item;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        GestureModeHandler.applyGesture(host.outer, item, first, second, third);
    }
}
