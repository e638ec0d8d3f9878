/*
 * Render layer that turns stroke and erase message codes into calls on the exposed object
 * inherited from RenderLayerBase. Codes 700–704 and 730 are handled. Any other code yields
 * UNHANDLED, so HandlerRenderer can offer the message to other layers. Adding or removing strokes
 * successfully also turns erasing off. The drawing, resize and teardown hooks do nothing.
 */
package app.render;

import app.drawing.StrokeRenderer2;
import app.render.surface.HandleResult;
import app.render.surface.RenderLayerBase;
import app.render.surface.RenderSurface;
import app.touch.MotionSample;

import android.os.Message;

import com.renreria.inkingengine.sdk.OnGraphicsWillBeUpdatedCallback;

public final class GraphicsMessageHandler extends RenderLayerBase<Message> {

    public GraphicsMessageHandler(RenderSurface surface) {
        super(surface);
    }

    /**
     * Every known code returns from inside its case, so only unknown codes reach the final return
     * with UNHANDLED.
     */
    @Override
    public HandleResult createFrame(Message input) {
        Message msg = input;
        final long start = System.currentTimeMillis();

        HandleResult result = HandleResult.UNHANDLED;
        switch (msg.what) {
            case 730: {
                // arg1 of 1 turns erasing on; any other value, 0 included, turns it off.
                int state = msg.arg1;
                exposed.setErasing(state == 1);
                return HandleResult.HANDLED;
            }
            case 700: {
                MotionSample p = (MotionSample) msg.obj;
                exposed.setCurrentPoint(p);
                return HandleResult.HANDLED;
            }
            case 703: {
                // obj is a two-slot array: the sample at index 0 and the update callback at index
                // 1.
                Object[] parameters1 = (Object[]) msg.obj;
                MotionSample msg1 = (MotionSample) parameters1[0];
                final OnGraphicsWillBeUpdatedCallback graphicsCallback =
                        (OnGraphicsWillBeUpdatedCallback) parameters1[1];

                // Because HANDLED is returned below, the renderer stops offering this message to
                // later layers, and sendMessage reports true.
                exposed.drawStroke(msg1, graphicsCallback);
                // drawing is reported as handled
                return HandleResult.HANDLED;
            }
            case 702: {
                Object[] parameters1 = (Object[]) msg.obj;
                MotionSample drawInput = (MotionSample) parameters1[0];
                final OnGraphicsWillBeUpdatedCallback graphicsCallback =
                        (OnGraphicsWillBeUpdatedCallback) parameters1[1];

                final boolean msg1 = exposed.addStroke(drawInput, graphicsCallback);
                // Only a successful add turns erasing off; on failure the erase state is left
                // unchanged and false is wrapped as the result.
                if (msg1) {
                    exposed.setErasing(false);
                }
                return HandleResult.of(msg1);
            }
            case 701: {
                MotionSample[] samples = (MotionSample[]) msg.obj;

                // obj is an array of samples, passed whole to removeStrokes, and the erase state
                // follows the same rule as for 702.
                final boolean clear = exposed.removeStrokes(samples);
                if (clear) {
                    exposed.setErasing(false);
                }
                return HandleResult.of(clear);
            }
            case 704:
                // Stroke state is wrapped as the result, so a sendAndWait caller receives it.
                return HandleResult.of(exposed.getStrokeState());
        }

        return result;
    }

    /**
     * This layer only reacts to messages; drawing, resizing and teardown need no work here.
     */
    @Override
    public void onDraw(int width, int height) {}

    @Override
    public void onResize(int width, int height, StrokeRenderer2.Orientation orientation) {}

    @Override
    public void dispose() {}

    @Override
    public void release() {}
}
