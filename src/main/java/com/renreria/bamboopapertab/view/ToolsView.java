/*
 * Drawing toolbar: inflates a row of image buttons and adds tooltips, then offers tinting, a
 * colour indicator on the colours button, per-button visibility and a hit test for touches.
 * applyTint replaces the two icon tints that setColorIndicator chooses between, so a new tint
 * reaches the colours button only on the next setColorIndicator call. The animator listeners
 * switch clickability off when an animation starts and back on when it ends, for every leaf view
 * except the fullscreen button.
 */
package com.renreria.bamboopapertab.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renreria.bamboopapertab.R;

import androidx.core.content.res.ResourcesCompat;
import app.device.ResourceUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import tooltip.TooltipUtils;

public class ToolsView extends LinearLayout {
    public static final int DEFAULT_STATE;

    public ImageView toolsButton;
    public ImageView colorsButton;
    public ImageView eraserButton;
    public ImageView undoButton;
    public ImageView redoButton;
    public ImageView importButton;
    public ImageView overflowMenuButton;
    public ImageView stylusOnlyButton;
    public ImageView exportButton;
    public ImageView homeButton;
    public ImageView fullscreenButton;
    /**
     * When this is set, isTouchInToolbar tests only the fullscreen button.
     */
    public boolean fullscreenMode;

    public boolean animationsEnabled = true;
    /**
     * Icon tints for the colours button: tintOnLight for light or transparent indicator colours,
     * tintOnDark for all others.
     */
    public ColorStateList tintOnLight;
    public ColorStateList tintOnDark;

    public SparseIntArray colorMapping;

    static {
        DEFAULT_STATE = 0;
    }

    public ToolsView(Context context) {
        super(context);
        initViews();
    }

    public ToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds the mapping from two array resources, one of keys and one of values, on first use and
     * caches it for the view's lifetime.
     */
    private SparseIntArray getDisplayedColorMapping() {
        if (colorMapping == null) {
            colorMapping = ResourceUtils.buildIntSparseArray(getContext().getResources(), R.array.displayed_color_mapping_keys, R.array.displayed_color_mapping_values, false, false);
        }
        return colorMapping;
    }

    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.tools_view, this, true);

        setGravity(Gravity.CENTER_VERTICAL);

        importButton = findViewById(R.id.toolbar_image_import);
        toolsButton = findViewById(R.id.toolbar_tool_option);
        colorsButton = findViewById(R.id.toolbar_color_option);
        eraserButton = findViewById(R.id.toolbar_eraser_option);
        undoButton = findViewById(R.id.toolbar_undo);
        redoButton = findViewById(R.id.toolbar_redo);
        stylusOnlyButton = findViewById(R.id.toolbar_stylus_only);
        overflowMenuButton = findViewById(R.id.toolbar_overflow_menu);
        exportButton = findViewById(R.id.toolbar_page_export);
        homeButton = findViewById(R.id.toolbar_home);
        fullscreenButton = findViewById(R.id.toolbar_fullscreen);

        tintOnLight = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_dark_stateful, getContext().getTheme());
        tintOnDark = ResourcesCompat.getColorStateList(getResources(), R.color.color_button_dark_on_dark_stateful, getContext().getTheme());

        if (stylusOnlyButton != null) {
            stylusOnlyButton.setVisibility(View.VISIBLE);
        }

        TooltipUtils.setTooltip(homeButton, R.string.tooltip_go_to_library);
        TooltipUtils.setTooltip(importButton, R.string.tooltip_creation_mode_import_image);
        TooltipUtils.setTooltip(exportButton, R.string.tooltip_creation_mode_export_page, getResources().getString(R.string.shortcut_share));
        TooltipUtils.setTooltip(toolsButton, R.string.tooltip_creation_mode_tools);
        TooltipUtils.setTooltip(colorsButton, R.string.tooltip_creation_mode_colors);
        TooltipUtils.setTooltip(eraserButton, R.string.tooltip_creation_mode_eraser);
        TooltipUtils.setTooltip(undoButton, R.string.tooltip_creation_mode_undo, getResources().getString(R.string.shortcut_undo));
        TooltipUtils.setTooltip(redoButton, R.string.tooltip_creation_mode_redo, getResources().getString(R.string.shortcut_redo));
        TooltipUtils.setTooltip(fullscreenButton, R.string.tooltip_creation_mode_fullscreen);
        TooltipUtils.setTooltip(stylusOnlyButton, R.string.tooltip_pen_only_mode_on);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Uses strict bounds from getLeft, getTop and getRight, which are relative to the tested
     * view's parent, so x and y must be in that frame. The bottom edge is pulled up by the bottom
     * padding. For example, a top of 0, a height of 100 and a bottom padding of 20 accept y
     * strictly between 0 and 80.
     */
    public final boolean isTouchInToolbar(float x, float y) {
        View view = this;
        if (fullscreenMode) {
            // In fullscreen mode only the fullscreen button is hit-tested.
            view = findViewById(R.id.toolbar_fullscreen);
        }
        return (y > view.getTop() &&
                y < view.getTop() + view.getHeight() - view.getPaddingBottom() &&
                x > view.getLeft() &&
                x < view.getRight());
    }

    /**
     * The selected list becomes tintOnDark and the active list becomes tintOnLight for later
     * setColorIndicator calls. colorsButton is left out of the loop; its tints come only from
     * setColorIndicator.
     */
    public final void applyTint(ColorStateList normal, ColorStateList background, ColorStateList selected, ColorStateList active) {
        tintOnDark = selected;
        tintOnLight = active;

        ImageView[] allButtons = new ImageView[]{importButton, toolsButton, eraserButton, undoButton, redoButton, stylusOnlyButton, overflowMenuButton, exportButton, homeButton, fullscreenButton};

        for (ImageView button : allButtons) {
            if (button != null) {
                button.setImageTintList(normal);
                Drawable background1 = button.getBackground();
                if (background1 != null) {
                    // Mutating lets this tint change without touching other drawables loaded from
                    // the same resource.
                    button.setBackground(background1.mutate());
                    ColorStateList tintList = background;
                    // The stylus-only background gets an inverted list: the selected colour when
                    // the button is not selected, and the default colour when it is. With a
                    // default of white and a selected colour of blue, an unselected button shows
                    // blue and a selected one shows white.
                    if (button == stylusOnlyButton) {
                        int enabled = background.getDefaultColor();
                        int disabled = background.getColorForState(SELECTED_STATE_SET, enabled);
                        tintList = new ColorStateList(new int[][]{{android.R.attr.state_pressed, -android.R.attr.state_selected}, {-android.R.attr.state_selected}, {}}, new int[]{
                                disabled,
                                disabled,
                                enabled});
                    }
                    button.setBackgroundTintList(tintList);
                }
                // Skips state-change animations so the new tints appear at once.
                button.jumpDrawablesToCurrentState();
                button.refreshDrawableState();
            }
        }
    }

    /**
     * The shown colour comes from the mapping, or is the colour itself when the mapping has no
     * entry for it. The background shows it only while selected, at alpha 204 of 255 when also
     * pressed, and is transparent otherwise. SRC_IN keeps the background's shape but replaces its
     * colour.
     */
    public final void setColorIndicator(int color) {
        int colorFromStorage = getDisplayedColorMapping().get(color, color);

        Drawable background = DrawableCompat.wrap(colorsButton.getBackground());
        ColorStateList backgroundColorList = new ColorStateList(new int[][]{PRESSED_SELECTED_STATE_SET, SELECTED_STATE_SET, {}}, new int[]{
                Color.argb(204, Color.red(colorFromStorage), Color.green(colorFromStorage), Color.blue(colorFromStorage)),
                colorFromStorage,
                Color.TRANSPARENT});
        if (background != null) {
            background.setTintMode(PorterDuff.Mode.SRC_IN);
            background.setTintList(backgroundColorList);
        }
        colorsButton.setBackground(background);

        ColorStateList tint;
        if (color == Color.TRANSPARENT) {
            tint = tintOnLight;
        } else {
            // Lightness is judged on the raw colour, not the mapped one. For 0xFFE0B0, red 0xFF
            // and green 0xE0 both exceed 0xC6, so the colour is light. 0x3366CC has no channel
            // above 0xC6 and gets the dark tint.
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // Colors with two channels above 0xC6 count as light and get the light tint.
            boolean lightColors = (r > 0xC6 && g > 0xC6) || (r > 0xC6 && b > 0xC6) || (g > 0xC6 && b > 0xC6);
            tint = lightColors ? tintOnLight : tintOnDark;
        }

        // Activated is set exactly when the light tint was chosen, compared by reference.
        colorsButton.setActivated(tint == tintOnLight);

        Drawable tintedMenuIcon = DrawableCompat.wrap(colorsButton.getDrawable());
        if (tintedMenuIcon != null) {
            tintedMenuIcon.setTintMode(PorterDuff.Mode.SRC_IN);
            tintedMenuIcon.setTintList(tint);
        }
        colorsButton.setImageDrawable(tintedMenuIcon);
        // Jumps to the current state and redraws so the new tints show without a transition.
        colorsButton.jumpDrawablesToCurrentState();
        colorsButton.invalidate();
    }

    /**
     * Inflated without a parent, so layout params on the XML root are not applied until a caller
     * attaches the view.
     */
    @SuppressLint("InflateParams")
    public View getObviLorTooltip() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.popup_colors_how_to, null, false);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the other buttons do not shift; the
     * setters below work the same way.
     */
    public void setOverflowMenuVisible(boolean visible) {
        if (overflowMenuButton != null) {
            overflowMenuButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void setImageImportVisible(boolean visible) {
        if (importButton != null) {
            importButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }


    public void setExportVisible(boolean visible) {
        if (exportButton != null) {
            exportButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void setHomeVisible(boolean visible) {
        if (homeButton != null) {
            homeButton.setVisibility(visible ? VISIBLE :INVISIBLE);
        }
    }

    public View getToolsButton() {
        return toolsButton;
    }

    public View getColorsButton() {
        return colorsButton;
    }

    public View getEraserButton() {
        return eraserButton;
    }

    public View getOverflowMenuButton() {
        return overflowMenuButton;
    }

    /**
     * Leaves the fullscreen button clickable, so it still works while the rest of the toolbar is
     * disabled.
     */
    public static final class ClickableUpdater implements ViewTreeUtils.ViewVisitor {
        public boolean clickable;

        public ClickableUpdater(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public final void visit(View view) {
            if (view.getId() != R.id.toolbar_fullscreen) {
                view.setClickable(clickable);
            }
        }
    }

    /**
     * Restores clicks when an animation ends. Android also calls onAnimationEnd after a cancel, so
     * a cancelled animation does not leave the toolbar disabled.
     */
    public AnimatorListenerAdapter enableClicksListener = new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationEnd(Animator animation) {
            ClickableUpdater clickableUpdater = new ClickableUpdater(true);
            ViewTreeUtils.applyToViewTree(ToolsView.this, clickableUpdater);
        }
    };

    /**
     * Disables clicks on every leaf view except the fullscreen button as soon as an animation
     * starts.
     */
    public AnimatorListenerAdapter disableClicksListener = new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationStart(Animator animation) {
            ClickableUpdater clickableUpdater = new ClickableUpdater(false);
            ViewTreeUtils.applyToViewTree(ToolsView.this, clickableUpdater);
        }
    };
}
