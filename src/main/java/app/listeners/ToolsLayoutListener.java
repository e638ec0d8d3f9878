/*
 * One-shot layout listener that opens a tools popup once the tools view has laid out in a new
 * orientation, or at the first layout when forced. It removes itself before opening anything. It
 * then shows a color popup at the given point if one was supplied, and otherwise a popup anchored
 * to the button that matches the tool id.
 */
package app.listeners;

import android.graphics.Point;
import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.ToolsController;

public final class ToolsLayoutListener implements View.OnLayoutChangeListener {
    public final ToolsController controller;
    public final boolean forceUpdate;
    public final Point anchor;
    public final int toolId;

    public ToolsLayoutListener(ToolsController controller, boolean forceUpdate, Point point, int toolId) {
        this.controller = controller;
        this.forceUpdate = forceUpdate;
        this.anchor = point;
        this.toolId = toolId;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        View anchorView;
        int orientation = controller.toolsView.getResources().getConfiguration().orientation;
        // The orientation stored as a tag on the tools view is compared with the current
        // configuration; while they match and forceUpdate is false, the listener stays registered
        // and waits for the next layout.
        if (forceUpdate || !Integer.valueOf(orientation).equals(controller.toolsView.getTag(R.id.tag_orientation))) {
            view.removeOnLayoutChangeListener(this);
            if (anchor != null) {
                controller.showColorPopup(toolId, anchor);
                return;
            }
            ToolsController toolsController = controller;
            int tool = toolId;
            // Tool ids 1 to 5 map to the colors, tools, eraser, overflow and colors buttons. Any
            // other id gives a null anchor; for example, toolId 4 anchors to the overflow menu
            // button.
            int index = tool - 1;
            if (index == 0) {
                anchorView = toolsController.toolsView.getColorsButton();
            } else if (index == 1) {
                anchorView = toolsController.toolsView.getToolsButton();
            } else if (index == 2) {
                anchorView = toolsController.toolsView.getEraserButton();
            } else if (index == 3) {
                anchorView = toolsController.toolsView.getOverflowMenuButton();
            } else if (index == 4) {
                anchorView = toolsController.toolsView.getColorsButton();
            } else {
                anchorView = null;
            }
            controller.showPopup(toolId, anchorView);
        }
    }
}
