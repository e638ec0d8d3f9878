/*
 * Draws a rounded white panel with a soft shadow and an optional triangular indicator sticking out
 * of one edge. All geometry and painting happen in onBoundsChange: it works out the body rectangle
 * and triangle path, then renders the shadow, body and triangle once into an off-screen ARGB
 * bitmap. draw only copies that bitmap through the matrix. Sizes, colour and shadow settings are
 * read from resources in the constructor. The edge, shadowEdge, position and indicatorVisible
 * fields take effect on screen only when bounds are next set.
 */
package app.covers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.renreria.bamboopapertab.R;

import enums.ChangeKind;

public final class QuickActionDrawable extends Drawable {

    public final int indicatorWidth;
    /**
     * Integer division, so an odd width such as 15 gives 7.
     */
    public final int halfIndicatorWidth;
    public final int indicatorHeight;
    public final float cornerRadius;
    public final int shadowColor;
    public final float shadowRadius;
    public final float shadowOffsetX;
    public final float shadowOffsetY;

    /** The edge carrying the indicator: 1 left, 2 top, 3 bottom, 4 right. */
    public int edge = 2;

    /** The direction of the shadow offset, as a value from 1 to 4. */
    public int shadowEdge = 3;

    /** A value indicating the position of the indicator triangle along the edge. */
    public int position;

    /** Whether or not the indicator is visible. */
    public boolean indicatorVisible;

    /** A padding value corresponding to the radius of the shadow. */
    public int inset;

    /** The path used for drawing the indicator triangle. */
    public Path path = new Path();

    /** The final drawing boundary. */
    public Rect bounds = new Rect();

    // The three points that define the triangle.
    public Point startPoint = new Point();
    /**
     * The tip sits on the outer inset edge, and the start and end points sit indicatorHeight
     * inward, halfIndicatorWidth on either side of the clamped position.
     */
    public Point tipPoint = new Point();
    public Point endPoint = new Point();

    /** The paint used for drawing the shadow and the fill. */
    public Paint fillPaint = new Paint();
    /**
     * Its colour is fully transparent, so anything it adds to the bitmap comes from the shadow
     * layer set in onBoundsChange.
     */
    public Paint shadowPaint = new Paint();

    /** The matrix used to transform the fill and shadow bitmap. */
    public Matrix matrix = new Matrix();

    /** The buffer used for drawing. */
    public Bitmap buffer;

    public QuickActionDrawable(Context context) {
        Resources res = context.getResources();

        // Pixel-size lookups round to whole pixels for the integer triangle math, while the corner
        // and shadow values stay as floats.
        indicatorWidth = res.getDimensionPixelSize(R.dimen.quick_action_drawable_indicator_width);
        halfIndicatorWidth = indicatorWidth / 2;
        indicatorHeight = res.getDimensionPixelSize(R.dimen.quick_action_drawable_indicator_height);
        cornerRadius = res.getDimension(R.dimen.quick_action_drawable_corner_radius);
        shadowColor = res.getColor(R.color.quick_action_drawable_shadow);
        shadowRadius = res.getDimension(R.dimen.quick_action_drawable_shadow_radius);
        shadowOffsetX = res.getDimension(R.dimen.quick_action_drawable_shadow_offset_x);
        shadowOffsetY = res.getDimension(R.dimen.quick_action_drawable_shadow_offset_y);

        // Rounds the shadow radius to the nearest pixel, so 4.6 becomes 5. This inset pads the
        // body on each side.
        inset = (int) (shadowRadius + 0.5f);

        // Opaque white; the body and the triangle are both filled with this paint.
        fillPaint.setColor(0xffffffff);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        shadowPaint.setColor(0x00000000);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
    }

    /**
     * Keeps the triangle off the rounded corners by limiting position to the range from start plus
     * d to end minus d, where d is half the indicator width plus the rounded corner radius.
     * Example: horizontal, left 10, right 210, width 20, radius 6 gives d 16, so 5 becomes 26, 300
     * becomes 194 and 100 stays 100.
     */
    public final int clampPosition(Rect bounds) {
        int top = bounds.top;
        // The left and right edges place the indicator along the vertical axis.
        boolean vertical = edge == 1 || edge == 4;
        int side = vertical ? top : bounds.left;
        int extent = vertical ? bounds.bottom : bounds.right;

        // Compute a position clamped to the drawable's edge.
        int displacement = indicatorWidth / 2 + (int) (cornerRadius + 0.5f);

        if ((vertical && position < top + displacement) ||
                (!vertical && position < side + displacement)) {
            return side + displacement;
        } else if ((vertical && position > bounds.bottom - displacement) ||
                (!vertical && position > extent - displacement)) {
            return extent - displacement;
        }

        return position;
    }

    /**
     * Insets the given bounds by inset, then on the indicator's edge takes a further
     * indicatorHeight strip for the triangle. The triangle's centre sits at the clamped position
     * measured from the outer bounds.left or bounds.top.
     */
    @Override
    public final void onBoundsChange(Rect bounds) {
        // Prepare the path.
        if (indicatorVisible) {
            int left = bounds.left + inset;
            int top = bounds.top + inset;
            int right = bounds.right - inset;
            int bottom = bounds.bottom - inset;
            // Judging by which side gets the indicatorHeight strip, ordinal 0 is left, 1 top, 2
            // bottom and 3 right, matching getPadding.
            switch (ChangeKind.ordinal(edge)) {
                case 0:
                    // The body starts indicatorHeight to the right of the inset left edge, and the
                    // tip points left onto that edge.
                    this.bounds.set(left + indicatorHeight, top, right, bottom);
                    int altPosition3 = clampPosition(this.bounds);
                    startPoint.set(left + indicatorHeight, bounds.top + altPosition3 + halfIndicatorWidth);
                    tipPoint.set(left, bounds.top + altPosition3);
                    endPoint.set(left + indicatorHeight, bounds.top + altPosition3 - halfIndicatorWidth);
                    break;
                case 1:
                    // The body starts indicatorHeight below the inset top, and the base runs
                    // horizontally from p minus half to p plus half past bounds.left.
                    this.bounds.set(left, top + indicatorHeight, right, bottom);
                    int altPosition0 = clampPosition(this.bounds);
                    startPoint.set(bounds.left + altPosition0 - halfIndicatorWidth,
                            top + indicatorHeight);
                    tipPoint.set(bounds.left + altPosition0, top);
                    endPoint.set(bounds.left + altPosition0 + halfIndicatorWidth,
                            top + indicatorHeight);
                    break;
                case 2:
                    // The body stops indicatorHeight above the inset bottom, and the tip points
                    // down onto the inset bottom.
                    this.bounds.set(left, top, right, bottom - indicatorHeight);
                    int altPosition1 = clampPosition(this.bounds);
                    startPoint.set(bounds.left + altPosition1 - halfIndicatorWidth,
                            bottom - indicatorHeight);
                    tipPoint.set(bounds.left + altPosition1, bottom);
                    endPoint.set(bounds.left + altPosition1 + halfIndicatorWidth,
                            bottom - indicatorHeight);
                    break;
                case 3:
                    // The body stops indicatorHeight short of the inset right edge, and the tip
                    // lies on that edge.
                    this.bounds.set(left, top, right - indicatorHeight, bottom);
                    int altPosition2 = clampPosition(this.bounds);
                    startPoint.set(right - indicatorHeight, bounds.top + altPosition2 - halfIndicatorWidth);
                    tipPoint.set(right, bounds.top + altPosition2);
                    endPoint.set(right - indicatorHeight, bounds.top + altPosition2 + halfIndicatorWidth);
                    break;
            }

            // Create the path.
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(startPoint.x, startPoint.y);
            path.lineTo(tipPoint.x, tipPoint.y);
            path.lineTo(endPoint.x, endPoint.y);
            // Returning to the start closes the triangle, so its base lies exactly on the body's
            // edge.
            path.lineTo(startPoint.x, startPoint.y);
            path.close();
        } else {
            // Without an indicator only the left, right and bottom are inset, and the top stays
            // flush with the given bounds.
            int left = bounds.left + inset;
            int top = bounds.top;
            int right = bounds.right - inset;
            int bottom = bounds.bottom - inset;
            this.bounds.set(left, top, right, bottom);
        }

        // Create the off-screen buffer.
        if (buffer == null || buffer.getWidth() != bounds.width() ||
                buffer.getHeight() != bounds.height()) {
            // The bitmap is replaced only when the size changes, and the old one is recycled to
            // free its pixels right away; a bitmap of the same size is reused and cleared below.
            if (buffer != null) {
                buffer.recycle();
            }

            buffer = Bitmap.createBitmap(bounds.width(),
                    bounds.height(), Bitmap.Config.ARGB_8888);
        }

        // Prepare the off-screen buffer.
        buffer.eraseColor(0x00000000);

        // Coordinates come from the bounds passed in, so drawing lines up with the bitmap when
        // those bounds start at the origin.
        Canvas canvas = new Canvas(buffer);

        // Update the shadow offsets by edge.
        switch (ChangeKind.ordinal(shadowEdge)) {
            // Any other shadowEdge value leaves the paints' shadow layers as they were.
            default:
                break;
            // Rotates the base offset by edge: ordinal 2 uses it as is, 1 negates both parts, 0
            // gives (−y, x) and 3 gives (y, −x). With an offset of (0, 4) these give (0, 4), (0,
            // −4), (−4, 0) and (4, 0).
            case 1:
                fillPaint.setShadowLayer(shadowRadius, -shadowOffsetX,
                        -shadowOffsetY, shadowColor);
                shadowPaint.setShadowLayer(shadowRadius, -shadowOffsetX,
                        -shadowOffsetY, shadowColor);
                break;
            case 0:
                fillPaint.setShadowLayer(shadowRadius, -shadowOffsetY,
                        shadowOffsetX, shadowColor);
                shadowPaint.setShadowLayer(shadowRadius, -shadowOffsetY,
                        shadowOffsetX, shadowColor);
                break;
            case 3:
                fillPaint.setShadowLayer(shadowRadius, shadowOffsetY,
                        -shadowOffsetX, shadowColor);
                shadowPaint.setShadowLayer(shadowRadius, shadowOffsetY,
                        -shadowOffsetX, shadowColor);
                break;
            case 2:
                fillPaint.setShadowLayer(shadowRadius, shadowOffsetX,
                        shadowOffsetY, shadowColor);
                shadowPaint.setShadowLayer(shadowRadius, shadowOffsetX,
                        shadowOffsetY, shadowColor);
                break;
        }

        // Draw the triangle's shadow.
        if (indicatorVisible) {
            // Drawn before the body so the body covers the part of the triangle's shadow that
            // falls inside it.
            canvas.drawPath(path, shadowPaint);
        }

        // Draw the body.
        RectF bodyBounds = new RectF(this.bounds);
        canvas.drawRoundRect(bodyBounds, cornerRadius, cornerRadius, fillPaint);
        // Clearing fillPaint's shadow first stops the triangle from casting a second shadow over
        // the body; the layer is set again on the next bounds change.
        fillPaint.setShadowLayer(0f, 0f, 0f, 0);

        // Erase the shadow underneath the triangle.
        if (indicatorVisible) {
            canvas.drawPath(path, fillPaint);
        }
    }

    @Override
    public final boolean getPadding(Rect padding) {
        // Example: inset 5, indicatorHeight 10 and the top edge give padding (5, 15, 5, 5), which
        // keeps content inside the body.
        padding.set(inset, inset, inset, inset);

        if (indicatorVisible) {
            switch (ChangeKind.ordinal(edge)) {
                default:
                    break;
                case 1:
                    padding.top += indicatorHeight;
                    break;
                case 3:
                    padding.right += indicatorHeight;
                    break;
                case 0:
                    padding.left += indicatorHeight;
                    break;
                case 2:
                    padding.bottom += indicatorHeight;
                    break;
            }
        }

        // Returning true tells the framework this padding applies.
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        // No bitmap exists before the first bounds change, so nothing is drawn; the bitmap is
        // placed through matrix.
        if (buffer != null) {
            canvas.drawBitmap(buffer, matrix, null);
        }
    }

    @Override
    public final int getIntrinsicWidth() {
        // The intrinsic size reports the triangle's size, not the body's.
        return indicatorWidth;
    }

    @Override
    public final int getIntrinsicHeight() {
        return indicatorHeight;
    }

    @Override
    public final int getMinimumHeight() {
        // Reports twice the indicator height as the minimum.
        return indicatorHeight * 2;
    }

    @Override
    public final int getOpacity() {
        // Translucent because the bitmap holds transparent corners and shadow fading.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Only the fill paint changes, and since draw copies the already-rendered bitmap, the new
        // alpha shows only after bounds are next set.
        fillPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        // Like setAlpha, the filter applies only from the next onBoundsChange and leaves the
        // triangle's shadow paint untouched.
        fillPaint.setColorFilter(cf);
    }

}
