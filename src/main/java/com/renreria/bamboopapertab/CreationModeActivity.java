/*
 * Runs the drawing screen. It fixes the screen orientation, binds a renderer to the book view's
 * drawing surface, and builds a CreationModeController that then receives touch, motion, key,
 * click, back, hover and render events. On tablets an orientation tracker observes the lifecycle
 * and passes rotation start and end to the controller. The activity also serves as a color picker
 * host: its inner listener writes each color change into ObviLorRepository, and refresh asks the
 * user before resetting the palette colors.
 */
package com.renreria.bamboopapertab;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.render.surface.WillCanvas;
import com.renreria.uicomponents.colors.model.PickerMode;
import com.renreria.uicomponents.colors.callback.ObviLorHost;
import app.colorpicker2.ColorPickerView;
import app.device.DeviceUtils;
import app.device.NotificationHelper;
import app.dialog.DialogUtils;
import frame.FrameSink;
import orientation.OrientationChangeListener;
import app.render.HandlerRenderer;
import app.brush.config.ToolsetLoader;
import app.ui2.BaseActivity;
import app.ui2.FocusUiListener;
import app.ui2.HoverListener;
import app.ui2.OrientationCallback;
import app.ui2.ResetDialogListener;
import app.ui2.UiVisibilityListener;

import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.controller.ToolsController;
import com.renreria.bamboopapertab.gesture.HoverManager;
import com.renreria.bamboopapertab.persistence.ObviLorRepository;
import com.renreria.bamboopapertab.view.BookEditView;
import com.renreria.bamboopapertab.view.PageNavigationView;
import com.renreria.bamboopapertab.view.PagingView;
import com.renreria.bamboopapertab.view.ToolsView;
import com.renreria.bamboopapertab.view.ViewTreeUtils;
import com.renreria.uicomponents.colors.model.HsvColor;

import java.util.List;

public class CreationModeActivity extends BaseActivity implements OrientationChangeListener, ObviLorHost {
    public static final int DEFAULT_MODE = 0;
    public ObviLorRepository obviLorRepository;
    public CreationModeController creationModeController;
    public DeviceOrientationChangeTracker orientationTracker;
    public HoverManager hoverManager;
    public boolean isTablet;
    /**
     * Created together with the activity, so getView2 and getCallbacks never return null. The
     * listener reads obviLorRepository only when a callback fires, after onCreate has assigned it.
     */
    public ObviLorListener obviLorListener = new ObviLorListener();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        // The is_smartphone resource decides the device class; anything not flagged as a phone is
        // treated as a tablet.
        isTablet = !getResources().getBoolean(R.bool.is_smartphone);
        if (isTablet) {
            // Tablets lock to whichever orientation the display has at launch. For example, 2560
            // by 1600 pixels gives user landscape, while equal width and height give portrait
            // because the comparison is strict. Phones always use sensor portrait.
            boolean isHorizontal = (getResources().getDisplayMetrics().widthPixels
                    > getResources().getDisplayMetrics().heightPixels);
            setRequestedOrientation(
                    isHorizontal
                            ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_book);
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new UiVisibilityListener(this, decorView));
        decorView.setOnFocusChangeListener(
                new FocusUiListener(this, decorView));

        hoverManager = new HoverManager();

        obviLorRepository = new ObviLorRepository(getApplicationContext());
        getLifecycle().addObserver(obviLorRepository);

        if (isTablet) {
            // Start tracking orientation change.
            boolean allowReverseOrientation = !DeviceUtils.isDexMode(this);
            // Reverse orientation is disallowed in DeX mode. On phones no tracker is built, and
            // orientationTracker stays null, which the rotation lookup below relies on.
            orientationTracker = new DeviceOrientationChangeTracker(this, this, allowReverseOrientation);
            getLifecycle().addObserver(orientationTracker);
        }

        // Retrieve the tool views
        BookEditView creationView = findViewById(R.id.creation_mode_container);
        PagingView pagingView = findViewById(R.id.page_paging_container);
        ToolsView toolsView = findViewById(R.id.page_toolbar_container);
        PageNavigationView pageNavView = findViewById(R.id.page_navigation_container);

        ToolsetLoader toolManager = (ToolsetLoader) getSystemService(
                "ToolManager");
        // The toolset from ToolsetLoader becomes the renderer's render target before the renderer
        // is bound to a surface.
        HandlerRenderer renderer = new HandlerRenderer(new WillCanvas(this),
                getResources().getDisplayMetrics().density, true);
        renderer.frameSink = new FrameSink(this, renderer);
        renderer.setRenderTarget(toolManager.getToolset());
        View view = creationView.getDrawingSurface();
        // Bind the renderer to the drawing surface
        int bindState = renderer.bindState;
        // Binding is allowed only from a state other than 1 or 2. Setting 2 right away means a
        // second bind attempt on this renderer throws instead of attaching duplicate surface
        // callbacks.
        if (bindState == 1 || bindState == 2) {
            throw new RuntimeException("Renderer already bound to surface!");
        }
        renderer.bindState = 2;
        // SurfaceView and TextureView report their surfaces through different interfaces, and the
        // renderer implements both. Any other view type gets no callback, so the renderer would
        // never receive a surface.
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).getHolder().addCallback(renderer);
        } else if (view instanceof TextureView) {
            ((TextureView) view).setSurfaceTextureListener(renderer);
        }
        int deviceOrientation;
        // Without a tracker (phones), the rotation is read from the display once. With a tracker,
        // Integer.MIN_VALUE means no rotation has been recorded yet, so it is refreshed first and
        // the controller does not start with that sentinel.
        if (orientationTracker == null) {
            deviceOrientation = NotificationHelper.surfaceRotationToDegrees(
                    getWindowManager().getDefaultDisplay().getRotation());
        } else {
            if (orientationTracker.getLastRotation() == Integer.MIN_VALUE) {
                orientationTracker.refreshRotation();
            }
            deviceOrientation = orientationTracker.getLastRotation();
        }
        // The controller is built only after the renderer is bound and the starting rotation is
        // known. It receives the intent, the edit view, the renderer, the repository, that
        // rotation and the activity lifecycle.
        creationModeController = new CreationModeController(getIntent(), creationView, this, this,
                renderer, obviLorRepository, deviceOrientation, getLifecycle());
        setBackPressListener(creationModeController);
        getLifecycle().addObserver(creationModeController);

        View surface = creationView.getDrawingSurface();
        // Touch and non-touch pointer events from the drawing surface go to the controller, while
        // hover events go to a separate HoverListener bound to this activity.
        surface.setOnTouchListener(creationModeController);
        surface.setOnGenericMotionListener(creationModeController);
        creationView.getDrawingSurface().setOnHoverListener(new HoverListener(this));
        creationView.setOnKeyListener(creationModeController);
        pagingView.setOnClickListener(creationModeController);
        pagingView.browserButton.setOnClickListener(creationModeController);

        // Toolbar and page navigation views receive the controller as their click listener through
        // the ClickListenerSetter walk.
        ViewTreeUtils.applyToViewTree(toolsView, new ViewTreeUtils.ClickListenerSetter(creationModeController));
        ViewTreeUtils.applyToViewTree(pageNavView, new ViewTreeUtils.ClickListenerSetter(creationModeController));

        // The controller is registered as a render listener, a hover listener and an activity
        // handler only after construction. readyListener is assigned last, once all wiring is
        // done.
        renderer.renderListeners.add(creationModeController);
        hoverManager.registerHoverListener(creationModeController);
        handlers.add(creationModeController);

        creationModeController.readyListener = new OrientationCallback(this);
    }

    @Override
    public final void onRotationStart() {
        // The null check covers rotation callbacks that arrive before creationModeController is
        // assigned, since the tracker starts observing the lifecycle earlier in onCreate.
        if (creationModeController != null) {
            creationModeController.onRotationStart();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The same system UI flag value is set here and whenever the window regains focus, so the
        // flags return after a dialog or another window has taken focus.
        getWindow().getDecorView().setSystemUiVisibility(5894 /* 0x1706 */);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(5894 /* 0x1706 */);
        }
    }

    @Override
    public final void onUserInteraction() {}

    @Override
    public final ColorPickerView getView2() {
        // getView2 and getCallbacks return the same listener instance, so both paths write to one
        // repository.
        return obviLorListener;
    }

    @Override
    public final ColorPickerView getCallbacks() {
        return obviLorListener;
    }

    @Override
    public final void onHostReset() {
    }

    @Override
    public final void refresh() {
        // getViewContext must be a FragmentActivity, or the cast below throws ClassCastException.
        // The sheet is found by the tag "ObviLorTag" and dismissed only if it is a bottom sheet
        // dialog fragment.
        ToolsController toolsController = creationModeController.toolsController;
        toolsController.dismissPopup();
        // Close the color tools sheet before asking to reset the colors
        Fragment fragment = ((androidx.fragment.app.FragmentActivity) toolsController.getViewContext()).getSupportFragmentManager().findFragmentByTag("ObviLorTag");
        if (fragment instanceof com.google.android.material.bottomsheet.BottomSheetDialogFragment) {
            ((com.google.android.material.bottomsheet.BottomSheetDialogFragment) fragment).dismiss();
        }
        AlertDialog.Builder builder = DialogUtils.newBuilder(toolsController.getViewContext());
        builder.setTitle(R.string.alert_reset_colors_title);
        builder.setMessage(R.string.alert_reset_colors_body);
        // Only the positive button resets the colors, through ResetDialogListener. The negative
        // button has no listener, so it just dismisses the dialog.
        builder.setPositiveButton(R.string.alert_reset_colors_positive_button, new ResetDialogListener(toolsController, 2));
        builder.setNegativeButton(R.string.alert_dialog_cancel, null);
        builder.create().show();
    }

    @Override
    public final void onRotationEnd() {
        if (creationModeController != null) {
            creationModeController.onRotationEnd();
        }
    }

    /**
     * Each callback forwards straight to obviLorRepository and keeps no state of its own. The
     * names do not line up one to one: for example, setHue stores a palette page and setBrightness
     * stores the last clicked palette item. Keep this mapping when either side changes.
     */
    private class ObviLorListener implements ColorPickerView {

        @Override
        public final void setHue(final int hueAngle) {
            obviLorRepository.setPalettePage(hueAngle);
        }

        @Override
        public final void setColors(final List<HsvColor> colors) {
            obviLorRepository.setPaletteColors((List) colors);
        }

        @Override
        public final void setSelectedColor(final HsvColor color) {
            obviLorRepository.setCurrentColor(color);
        }

        @Override
        public final void setSelectedIndex(final int index) {
            obviLorRepository.setPaletteSelection(index);
        }

        @Override
        public final void setPalette(final PickerMode mode) {
            // The palette mode becomes the repository's current tool state.
            obviLorRepository.setCurrentToolState(mode);
        }

        @Override
        public final void setBrightness(final int dim) {
            obviLorRepository.setLastClickedItemInPalette(dim);
        }
    }
}
