/*
 * Rebuilds the creation controller's page transform from a tool id and a page number while keeping
 * the current rotation, and then redraws the image editor's layer. The redraw sits between two
 * blocking messages to the layer's HandlerRenderer, and each message carries the layer id, so the
 * invalidate happens after the first reply and before the second message.
 */
package app.listeners;

import app.render.surface.RenderLayer;
import app.render.surface.RenderSurface;
import app.render.HandlerRenderer;
import app.render.image.CanvasLayer;
import app.render.image.ImageLayer;
import app.render.gl.ImageRenderer;
import com.renreria.bamboopapertab.controller.CreationModeController;

public final class CreationModeRefreshTask implements Runnable {
    public final CreationModeController controller;
    public final int toolId;
    public final int pageNumber;

    @Override
    public final void run() {
        CreationModeController creationModeController = controller;
        // createTransform receives the existing rotation, so only the tool id and the page number
        // change; the new transform is set before the layer is redrawn.
        creationModeController.setPageTransform(
                CreationModeController.createTransform(toolId, pageNumber, creationModeController.pageTransform.rotation));
        ImageEditor imageEditor = creationModeController.imageEditor;
        // Without an image editor, only the transform changes and nothing is redrawn.
        if (imageEditor != null) {
            // Messages 300 and 301 are sent to the render thread before and after the redraw
            RenderLayer layer = imageEditor.layer;
            RenderSurface surface = layer.surface;
            int layerId = layer.layerId;
            // The layer's surface is cast to HandlerRenderer, and sendAndWait blocks until the
            // render thread replies with a Boolean.
            HandlerRenderer renderer = (HandlerRenderer) surface;
            Boolean beginResult = (Boolean) renderer.sendAndWait(renderer.handler.obtainMessage(300, layerId, 0));
            Boolean trueValue = Boolean.TRUE;
            trueValue.equals(beginResult);
            CanvasLayer canvasLayer = imageEditor.layer;
            ImageLayer.RedrawTarget redrawTarget = ImageLayer.RedrawTarget.TEXTURE_AND_CANVAS;
            ((ImageRenderer) canvasLayer).invalidate(true, redrawTarget);
            // The layer is read again from imageEditor for the closing message, which carries the
            // layer id again.
            RenderLayer endLayer = imageEditor.layer;
            RenderSurface endSurface = endLayer.surface;
            int endLayerId = endLayer.layerId;
            HandlerRenderer endRenderer = (HandlerRenderer) endSurface;
            trueValue.equals((Boolean) endRenderer.sendAndWait(endRenderer.handler.obtainMessage(301, endLayerId, 0)));
        }
    }

    public CreationModeRefreshTask(CreationModeController creationModeController, int i, int i2) {
        this.controller = creationModeController;
        this.toolId = i;
        this.pageNumber = i2;
    }
}
