/*
 * Shows a dialog placed next to a screen rectangle, optionally drawn with an arrow background that
 * points at it, or centered when there is no anchor. The constructor reads theme minimum widths
 * and styled attributes once. The setContentView overloads record the content view. showAt and
 * showInBounds store the anchor and visible area and then show the dialog. Placement waits until
 * the decor view attaches: onViewAttachedToWindow measures the content, sizes the window, picks a
 * side, and sets window x, y, gravity and the arrow position. anchorRect, visibleRect, screenRect
 * and contentView must therefore be set before super.show runs.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;


import app.covers.QuickActionDrawable;
import app.device.ResourceUtils;
import observable.FlagUtils;

import com.renreria.bamboopapertab.R;

/**
 * The class listens for attach-state changes on its own decor view so that layout runs once the
 * window exists and the content can be measured.
 */
public final class AnchoredDialog extends DismissAwareDialog implements View.OnAttachStateChangeListener {
    /**
     * Theme values for windowMinWidthMajor and windowMinWidthMinor, resolved once. resolveMinWidth
     * chooses between them by orientation each time the dialog is shown.
     */
    public TypedValue minWidthMajorValue = new TypedValue();
    public TypedValue minWidthMinorValue = new TypedValue();
    /**
     * The constructor overwrites this from styled attributes, and arrowDrawable is created only
     * when it ends up true.
     */
    public boolean hasArrow = true;
    public int anchorGap;
    /**
     * Selects the side: 0 places the dialog above or below the anchor, 1 places it beside the
     * anchor, and any other value lets onViewAttachedToWindow choose from the free space.
     */
    public int horizontalAlign = 0;
    public QuickActionDrawable arrowDrawable;
    public PorterDuffColorFilter arrowColorFilter;
    public boolean aboveAnchor;
    public View contentView;
    /**
     * Screen-coordinate rectangle of the anchor. When it is null, the dialog is centered instead
     * of placed.
     */
    public Rect anchorRect;
    /**
     * Full display rectangle, while visibleRect is that rectangle clipped to the caller's bounds.
     * Both are refreshed on every showInBounds call.
     */
    public Rect screenRect = new Rect();
    public Rect visibleRect = new Rect();
    public int horizontalGravity = Gravity.NO_GRAVITY;
    public int verticalGravity = Gravity.NO_GRAVITY;
    /**
     * Margin kept from the visible edges during placement, in pixels.
     */
    public int edgePadding;

    public AnchoredDialog(int styleResId, Context context) {
        super(styleResId, context);

        final Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.windowMinWidthMajor, minWidthMajorValue, true);
        theme.resolveAttribute(android.R.attr.windowMinWidthMinor, minWidthMinorValue, true);

        final TypedArray a = theme.obtainStyledAttributes(R.styleable.AnchoredDialog);
        // The assignment inside the condition replaces the field initializer, so hasArrow is false
        // unless the attribute is set.
        if (hasArrow = a.getBoolean(3, false)) {
            arrowDrawable = new QuickActionDrawable(getContext());
            final boolean showIndicator = a.getBoolean(4, false);
            arrowDrawable.indicatorVisible = showIndicator;
        }
        aboveAnchor = a.getBoolean(2, false);

        // The tint is created only when the attribute is present, so without it the background
        // keeps its own colors.
        if (a.hasValue(7)) {
            final int color = a.getColor(7, Color.TRANSPARENT);
            arrowColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        anchorGap = a.getDimensionPixelOffset(6, 0);
        horizontalAlign = a.getInteger(9, horizontalAlign);
        horizontalGravity = a.getInteger(11, Gravity.NO_GRAVITY);
        verticalGravity = a.getInteger(8, Gravity.NO_GRAVITY);
        edgePadding = a.getDimensionPixelOffset(10, 0);
        // The arrow drawable's inset already adds space at the edge, so it is taken off the
        // margin. This must run after arrowDrawable is created.
        if (hasArrow) {
            edgePadding -= arrowDrawable.inset;
        }

        a.recycle();

        final Window window = getWindow();
        if (window != null) {
            // Fullscreen and no-limits let the window be positioned anywhere on the display using
            // the screen coordinates computed at attach time.
            window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Remove status bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public final void setContentView(int layoutResId) {
        // Inflating against the decor view without attaching gives the layout root params matching
        // that parent type, and super.setContentView then adds the view once.
        final ViewGroup root = (ViewGroup) getWindow().getDecorView();
        contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutResId, root, false);
        super.setContentView(contentView);
    }

    @Override
    public final void setContentView(View view) {
        // Every overload records contentView because the attach callback needs it. If contentView
        // is null, the dialog is centered.
        contentView = view;
        super.setContentView(view);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        contentView = view;
        super.setContentView(view, params);
    }

    /**
     * Returns the minimum width based on configured values. Additionally, the
     * returned minimum will not be less than the specified minimum.
     *
     * @param minimum A minimum width to apply.
     * @return The minimum width in pixels.
     */
    public final int resolveMinWidth(int minimum) {
        // Example: in portrait the minor value is used. A fraction of 65% on a 1080 px wide screen
        // gives 702, so resolveMinWidth(500) returns 702. Types other than dimension or fraction
        // add no minimum.
        final int minWidth;
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;
        // A square display counts as landscape and uses the major value.
        final boolean isPortrait = screenWidth < screenHeight;
        final TypedValue value = isPortrait ? minWidthMinorValue : minWidthMajorValue;
        if (value.type == TypedValue.TYPE_NULL) {
            minWidth = 0;
        } else if (value.type == TypedValue.TYPE_DIMENSION) {
            minWidth = (int) value.getDimension(metrics);
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            minWidth = (int) value.getFraction(screenWidth, screenWidth);
        } else {
            minWidth = 0;
        }

        return Math.max(minimum, minWidth);
    }

    /**
     * Applies padding used for arrows in the alignment of the dialog.
     * Uses {@link QuickActionDrawable} if available to get its padding.
     * Otherwise, returns a zero box.
     */
    public final void applyArrowPadding(Rect out, int edge) {
        // The padding depends on which edge carries the arrow, so the edge is set before the
        // padding is read. This leaves the drawable's edge changed until the attach callback sets
        // the final one.
        if (arrowDrawable != null) {
            arrowDrawable.edge = edge;
            arrowDrawable.invalidateSelf();
            arrowDrawable.getPadding(out);
        } else {
            out.set(0, 0, 0, 0);
        }
    }

    /**
     * Displays the dialog anchored to the given view, or within the visible
     * window if the view is null.
     *
     * @param v view to anchor to, or null to display within the visible window
     */
    public final void showAt(View v) {
        Rect anchor = null;
        if (v != null) {
            anchor = new Rect();
            final int[] screenLocation = new int[2];
            v.getLocationOnScreen(screenLocation);
            // Example: a 50x30 view at screen position (100,200) gives the anchor
            // (100,200,150,230).
            anchor.set(
                    screenLocation[0], screenLocation[1],
                    screenLocation[0] + v.getWidth(),
                    screenLocation[1] + v.getHeight());
        }
        // Passing null bounds constrains the dialog to the whole screen.
        showInBounds(anchor, null);
    }

    /**
     * Displays the dialog anchored to the given location rectangle, or within
     * the given bounds rectangle if the location is null.
     *
     * @param anchor location to anchor to, or null to display within the
     *               visible bounds
     * @param bounds bounds to constrain popup, or null to
     *               constrain to the screen
     */
    public final void showInBounds(Rect anchor, Rect bounds) {
        final Point screenSize = new Point();
        // The display size is re-read on every show, so the current screen dimensions are used.
        ResourceUtils.updateDisplaySize(getContext(), screenSize, false);
        screenRect.set(0, 0, screenSize.x, screenSize.y);

        anchorRect = anchor;
        // setIntersect returns false when the two rectangles do not overlap. In that case, and
        // when bounds is null, the whole screen is used.
        if (bounds == null || !visibleRect.setIntersect(screenRect, bounds)) {
            // If we can't get the intersection, we will use the screen.
            visibleRect.set(screenRect);
        }

        final Window window = getWindow();
        if (window != null) {
            // The listener must be registered before show so that the attach callback fires for
            // this show.
            window.getDecorView().addOnAttachStateChangeListener(this);
        }
        super.show();
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        // The listener removes itself first, so layout runs once per show and the next show
        // registers it again.
        v.removeOnAttachStateChangeListener(this);

        final Window window = getWindow();
        if (window == null) {
            return;
        }
        final WindowManager.LayoutParams params = window.getAttributes();
        final ViewGroup root = (ViewGroup) window.getDecorView();

        if (contentView == null || anchorRect == null) {
            // Without an anchor or a recorded content view, the window is simply centered and
            // keeps its theme background.
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            return;
        }

        // The theme background is cleared so that only the arrow drawable, or nothing, is drawn
        // behind the placed content.
        window.setBackgroundDrawable(null);

        // The root has wrap content for width and height that doesn't account
        // for the padding we may apply later. Force it to measure first.
        final int atMost = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED on both axes yields the content's natural size, unconstrained
        // by the screen.
        root.measure(atMost, atMost);

        final int contentWidth = root.getMeasuredWidth();
        final int contentHeight = root.getMeasuredHeight();

        // Reset after measuring.
        contentView.setPivotX(0);
        contentView.setPivotY(0);
        contentView.setTranslationX(0);
        contentView.setTranslationY(0);

        int layoutWidth = params.width;
        int layoutHeight = params.height;
        // Width rules: WRAP_CONTENT uses the content width raised to the theme minimum, a fixed
        // width is raised to the content width and then the theme minimum, and MATCH_PARENT is
        // left unchanged. Example: fixed 300 with content 420 gives 420.
        if (layoutWidth == FrameLayout.LayoutParams.WRAP_CONTENT) {
            layoutWidth = resolveMinWidth(contentWidth);
            params.width = layoutWidth;
        } else if (layoutWidth != FrameLayout.LayoutParams.MATCH_PARENT) {
            layoutWidth = resolveMinWidth(Math.max(layoutWidth, contentWidth));
            params.width = layoutWidth;
        }
        // Height follows the same rules as width, but no theme minimum applies.
        if (layoutHeight == FrameLayout.LayoutParams.WRAP_CONTENT) {
            layoutHeight = contentHeight;
            params.height = layoutHeight;
        } else if (layoutHeight != FrameLayout.LayoutParams.MATCH_PARENT) {
            layoutHeight = Math.max(layoutHeight, contentHeight);
            params.height = layoutHeight;
        }

        // If we are going to expand the view, we need to force it to match the parent.
        if (layoutWidth > contentWidth) {
            contentView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        if (layoutHeight > contentHeight) {
            contentView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        // Edge of the dialog that the arrow sits on: 1 left, 2 top, 3 bottom, 4 right.
        int arrowPosition = 0;
        int arrowEdge = 2;

        if (anchorRect != null) {
            final Rect padding = new Rect();

            // Full sizes include the arrow padding for a left arrow (width) and a top arrow
            // (height). They are used only for the automatic side choice below.
            applyArrowPadding(padding, 1);
            final int fullWidth = padding.left + layoutWidth + padding.right;
            applyArrowPadding(padding, 2);
            final int fullHeight = padding.top + layoutHeight + padding.bottom;

            boolean toRight = false;

            switch (horizontalAlign) {
                case 0:
                    toRight = false;
                    break;
                case 1:
                    toRight = true;
                    break;
                default:
                    // Stay above or below the anchor when there is no room at either side,
                    // or when the dialog fits centered on the anchor.
                    final int halfWidth = fullWidth / 2;
                    final int halfSpace = halfWidth + anchorGap;
                    // Example: an anchor at left 50 with fullWidth 300, edgePadding 16, and a
                    // right edge too close to the screen's right side has no room on either side,
                    // so the dialog stays above or below.
                    if ((anchorRect.left - fullWidth < visibleRect.left + edgePadding
                            && anchorRect.right + fullWidth + anchorGap > visibleRect.right - edgePadding)
                            || (anchorRect.left - halfSpace >= visibleRect.left + edgePadding
                            && anchorRect.right + halfSpace <= visibleRect.right - edgePadding
                            && (anchorRect.top - anchorGap - fullHeight >= visibleRect.top + edgePadding
                            || anchorRect.bottom + anchorGap + fullHeight <= visibleRect.bottom - edgePadding))) {
                        toRight = false;
                        break;
                    }
                    toRight = true;
                    break;
            }

            int x = 0, y = 0;
            int xGravity = Gravity.RIGHT;
            int yGravity = Gravity.TOP;

            if (toRight) {
                // Place the dialog beside the anchor.
                arrowEdge = 4;
                if (arrowDrawable != null) {
                    applyArrowPadding(padding, 1);
                    layoutWidth += (padding.left + padding.right);
                    params.width = layoutWidth;
                    layoutHeight += (padding.top + padding.bottom);
                    params.height = layoutHeight;
                }

                // When verticalGravity carries the RIGHT flag, the dialog is tried to the right of
                // the anchor with LEFT gravity.
                if (FlagUtils.hasFlag(verticalGravity, Gravity.RIGHT)) {
                    x = Math.max(anchorRect.right + anchorGap, visibleRect.left + edgePadding);
                    if (x + layoutWidth > visibleRect.right - edgePadding) {
                        // This is the worst case. We need to adjust ourselves in order to fit well.
                        x = Math.max(visibleRect.right - (anchorRect.left - anchorGap),
                                screenRect.right - visibleRect.right + edgePadding);
                        arrowEdge = 4;
                    } else {
                        arrowEdge = 1;
                        xGravity = Gravity.LEFT;
                    }
                } else {
                    // Example: anchorRect.left 600, anchorGap 8, visibleRect.right 1080,
                    // edgePadding 16 and width 300 give min(592,1064)-300 = 292. That is not below
                    // 16, so the arrow sits on the right edge.
                    x = Math.min(anchorRect.left - anchorGap, visibleRect.right - edgePadding) - layoutWidth;
                    if (x < visibleRect.left + edgePadding) {
                        // When the dialog does not fit on the left, it flips to the right of the
                        // anchor with the arrow on its left edge.
                        x = Math.max(visibleRect.left + anchorRect.right + anchorGap,
                                visibleRect.left - screenRect.left + edgePadding);
                        arrowEdge = 1;
                    } else {
                        arrowEdge = 4;
                    }
                    xGravity = Gravity.LEFT;
                }

                Rect box = new Rect();
                // Only the top of the box is used, so the vertical bits of verticalGravity set how
                // the dialog aligns against the anchor.
                Gravity.apply(verticalGravity, layoutWidth, layoutHeight, anchorRect, box);
                y = box.top;
                arrowPosition = layoutHeight / 2;
                // On bottom overflow, y becomes a distance from the screen bottom. Example: a
                // screen height of 1920, edgePadding 16, anchor centerY 1800 and layoutHeight 400
                // give an arrow position of 400-(1920-16-1800) = 296.
                if (y + layoutHeight > visibleRect.bottom - edgePadding) {
                    // Cliff... try to figure our anchors and attempt a fit.
                    y = screenRect.bottom - visibleRect.bottom + edgePadding;
                    arrowPosition = layoutHeight - (screenRect.height() - edgePadding - anchorRect.centerY());
                    yGravity = Gravity.BOTTOM;
                } else if (y < visibleRect.top + edgePadding) {
                    // The arrow offset is measured from the clamped top, so it still points at the
                    // anchor's center.
                    arrowPosition = anchorRect.centerY() - (visibleRect.top + edgePadding);
                    y = visibleRect.top + edgePadding;
                }
            } else {
                if (arrowDrawable != null) {
                    // Arrow padding for a top or bottom arrow is added to the window size.
                    applyArrowPadding(padding, 2);
                    layoutWidth += (padding.left + padding.right);
                    params.width = layoutWidth;
                    layoutHeight += (padding.top + padding.bottom);
                    params.height = layoutHeight;
                }

                Rect box = new Rect();
                // Only the left of the box is used, so horizontalGravity sets the horizontal
                // alignment against the anchor.
                Gravity.apply(horizontalGravity, layoutWidth, layoutHeight, anchorRect, box);
                x = box.left;
                arrowPosition = layoutWidth / 2;
                // On right overflow, xGravity stays RIGHT, so x becomes the margin from the
                // screen's right edge. The arrow offset is recomputed from the anchor's centerX.
                if (x + layoutWidth > visibleRect.right - edgePadding) {
                    // Fix clips...
                    x = screenRect.right - visibleRect.right + edgePadding;
                    arrowPosition = layoutWidth - (screenRect.width() - edgePadding - anchorRect.centerX());
                } else {
                    if (x < visibleRect.left + edgePadding) {
                        arrowPosition = anchorRect.centerX() - edgePadding;
                        x = visibleRect.left + edgePadding;
                    }
                    // LEFT gravity makes x count from the left edge. Only the overflow case keeps
                    // RIGHT.
                    xGravity = Gravity.LEFT;
                }

                // This offset is used only when aboveAnchor is set, in which case the dialog
                // overlaps the anchor instead of clearing it by anchorGap.
                final int dialogOffset = (int) getContext().getResources()
                        .getDimension(R.dimen.dialog_offset);

                // When horizontalGravity carries the BOTTOM flag, the dialog goes below the
                // anchor. Otherwise it goes above.
                if (FlagUtils.hasFlag(horizontalGravity, Gravity.BOTTOM)) {
                    // Below.
                    if (aboveAnchor) {
                        y = anchorRect.top + dialogOffset;
                    } else {
                        y = anchorRect.bottom + anchorGap;
                    }
                    // On bottom overflow, the dialog flips above with BOTTOM gravity, so y is a
                    // distance from the screen bottom and the arrow sits on the bottom edge.
                    if (y + layoutHeight > visibleRect.bottom - edgePadding) {
                        if (aboveAnchor) {
                            y = (screenRect.bottom - visibleRect.bottom)
                                    + Math.max(edgePadding, dialogOffset);
                        } else {
                            y = Math.max(visibleRect.bottom - (anchorRect.top - anchorGap),
                                    screenRect.bottom - visibleRect.bottom + edgePadding);
                        }
                        arrowEdge = 3;
                        yGravity = Gravity.BOTTOM;
                    } else {
                        arrowEdge = 2;
                    }
                } else {
                    // Above.
                    if (aboveAnchor) {
                        y = anchorRect.bottom - layoutHeight - dialogOffset;
                    } else {
                        y = anchorRect.top - anchorGap - layoutHeight;
                    }
                    // On top overflow, the dialog moves down below the top margin or the anchor,
                    // with the arrow on its top edge.
                    if (y < visibleRect.top + edgePadding) {
                        if (aboveAnchor) {
                            y = visibleRect.top + Math.max(edgePadding, dialogOffset);
                        } else {
                            y = visibleRect.top + Math.max(edgePadding, anchorRect.bottom + anchorGap);
                        }
                        arrowEdge = 2;
                    } else {
                        arrowEdge = 3;
                    }
                }
            }

            params.x = x;
            params.y = y;
            // x and y are interpreted relative to the screen edges chosen by these gravities.
            params.gravity = yGravity | xGravity;
        }

        if (arrowDrawable != null) {
            // The arrow drawable receives its final position and edge and becomes the window
            // background. The content is clipped to an outline supplied by AnchorOutlineProvider
            // for this dialog.
            arrowDrawable.position = arrowPosition;
            arrowDrawable.edge = arrowEdge;
            arrowDrawable.invalidateSelf();
            // The shadow edge is fixed at 3 whichever edge holds the arrow.
            arrowDrawable.shadowEdge = 3;
            window.setBackgroundDrawable(null);
            window.setBackgroundDrawable(arrowDrawable);
            contentView.setClipToOutline(true);
            contentView.setOutlineProvider(new AnchorOutlineProvider(this));
        }

        if (arrowColorFilter != null) {
            // The tint applies to whatever background the decor view has at this point, which is
            // the arrow drawable when one exists.
            final Drawable d = root.getBackground();
            if (d != null) {
                d.setColorFilter(arrowColorFilter);
            }
        }

        // All size, position and gravity changes are applied together in this single call.
        window.setAttributes(params);
    }

    @Override
    public final void show() {
        // A plain show passes no anchor, so the dialog is centered on the whole screen.
        showAt(null);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        // Nothing to do here.
    }
}
