/*
 * Root layout of the book editing screen. It finds its child views by id on first use and caches
 * them. It zooms the drawing surface between 1x and 3x in 0.25 steps while keeping the surface
 * covering its original area. It also switches the toolbar tint colors between light and dark
 * sets.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.bamboopapertab.R;

import androidx.core.content.res.ResourcesCompat;
import app.pageanim.ProgressOverlayController;
import app.preview.EditViewTintUpdater;

public class BookEditView extends FrameLayout {

    public ToolsView toolsView;
    public CanvasOverlay pageOverlay;
    public PageNavigationView pageNavigationView;
    public View drawingSurface;
    public BrowsePagesContainer browsePagesContainer;
    public ProgressOverlayController progressOverlay;

    public BookEditView(Context context) {
        super(context);
        // ViewGroups skip onDraw by default, and this call turns drawing back on. All three
        // constructors make it.
        setWillNotDraw(false);
    }

    public BookEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BookEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Pivot 0,0 makes the translation math work in unscaled coordinates. The clamp keeps the scale
     * within 1 to 3. The old scale is read from scaleX only, which assumes X and Y stay equal.
     */
    private void setDrawingSurfaceScaleFactor(float scale){
        View drawingSurface = getDrawingSurface();
        float oldScale = drawingSurface.getScaleX();
        drawingSurface.setPivotX(0);
        drawingSurface.setPivotY(0);
        float clampedScale = Math.min(Math.max(1, scale), 3);
        drawingSurface.setScaleX(clampedScale);
        drawingSurface.setScaleY(clampedScale);
        float width = drawingSurface.getWidth();
        float height = drawingSurface.getHeight();
        float x = drawingSurface.getTranslationX();
        float y = drawingSurface.getTranslationY();
        float ds = clampedScale - oldScale;
        // Shifts by half the size change to zoom around the center. For example, width 1000 going
        // from 1.0 to 1.25 gives ds 0.25, so x moves from 0 to -125.
        x -= width * ds * 0.5f;
        y -= height * ds * 0.5f;
        // Limits translation to between -(scale - 1) × size and 0, so the scaled surface always
        // covers the view. At scale 1 both bounds are 0, which forces x and y back to 0.
        x = Math.min(x, 0);
        x = Math.max(x, -width * (clampedScale - 1));
        y = Math.min(y, 0);
        y = Math.max(y, -height * (clampedScale - 1));
        drawingSurface.setTranslationX(x);
        drawingSurface.setTranslationY(y);
    }

    public final boolean isScaled(){
        // Exact float comparison works because scales come from 1 plus multiples of 0.25, which
        // are exact in binary.
        return getDrawingSurface().getScaleX() != 1 || getDrawingSurface().getScaleY() != 1;
    }

    public final void zoomIn(){
        // At 3x the scale stays clamped, but the translation is still re-clamped with ds 0.
        setDrawingSurfaceScaleFactor(getDrawingSurface().getScaleX() + 0.25f);
    }

    public final void zoomOut(){
        setDrawingSurfaceScaleFactor(getDrawingSurface().getScaleX() - 0.25f);
    }

    public BrowsePagesContainer getBrowsePagesContainer(){

        if(browsePagesContainer == null) {
            // If the id is missing, null is cached and the lookup is retried on the next call. The
            // same holds for the other lazy getters.
            browsePagesContainer = (BrowsePagesContainer) findViewById(R.id.browse_pages_container);
        }

        return browsePagesContainer;
    }

    public View getDrawingSurface() {

        if(drawingSurface == null) {
            drawingSurface = findViewById(R.id.drawing_surface_view);
        }

        return drawingSurface;
    }

    public PageNavigationView getPageNavigationView() {

        if ( pageNavigationView == null) {
            pageNavigationView = (PageNavigationView) findViewById(R.id.page_navigation_container);
        }

        return pageNavigationView;
    }

    public CanvasOverlay getPageOverlay(){

        if(pageOverlay == null) {
            pageOverlay = (CanvasOverlay)findViewById(R.id.page_overlay);
        }

        return pageOverlay;
    }

    public ProgressOverlayController getProgressOverlay(){

        if(progressOverlay == null) {
           // Created only on first request, with this view as its host.
           progressOverlay = new ProgressOverlayController(this);
        }

        return progressOverlay;
    }

    public ToolsView getToolsView(){
        if(toolsView == null) {
            toolsView = (ToolsView)findViewById(R.id.page_toolbar_container);
        }

        return toolsView;
    }

    public void setPageNavigationEnabled(boolean enabled) {
        getPageNavigationView().setEnabled(enabled);
    }

    public void setUseLightToolbar(boolean useLight){

        ColorStateList buttonForeground;
        ColorStateList buttonSelectedForeground;
        ColorStateList colorPanelForeground;
        ColorStateList colorPanelBackground;

        if (useLight) {
            buttonForeground = ResourcesCompat.getColorStateList(getResources(), R.color.toolbar_button_light_stateful, getContext().getTheme());
            buttonSelectedForeground = ResourcesCompat.getColorStateList(getResources(), R.color.toolbar_button_selected_light_stateful, getContext().getTheme());
            colorPanelForeground = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_light_stateful, getContext().getTheme());
            colorPanelBackground = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_light_on_light_stateful, getContext().getTheme());
        }
        else{
            buttonForeground = ResourcesCompat.getColorStateList(getResources(), R.color.toolbar_button_stateful, getContext().getTheme());
            buttonSelectedForeground = ResourcesCompat.getColorStateList(getResources(), R.color.toolbar_button_selected_stateful, getContext().getTheme());
            colorPanelForeground = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_dark_on_dark_stateful, getContext().getTheme());
            colorPanelBackground = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_dark_stateful, getContext().getTheme());
        }

        // The tint is applied in a posted runnable, after the current UI message finishes. The
        // colors therefore change later, not when this method returns.
        post(new EditViewTintUpdater(this, buttonForeground, buttonSelectedForeground, colorPanelForeground, colorPanelBackground, useLight));

    }
}
