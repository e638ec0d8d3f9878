/*
 * Provides an overlay layer above a canvas that can switch from drawing its children to drawing
 * only an eraser indicator drawable. The indicator comes from styled attributes or, failing that,
 * a default thin black stroked oval. The eraserIndicatorVisible flag decides what is painted:
 * onDraw draws the indicator and dispatchDraw skips the children while it is set. onTouchEvent
 * always returns false, so the overlay never consumes touches. Turning the indicator on resets its
 * radius, position and bounds to zero.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renreria.bamboopapertab.R;

public class CanvasOverlay extends FrameLayout
{
    // Indicator drawable
    public Drawable indicatorDrawable;
    public boolean eraserIndicatorVisible;

    public float indicatorRadius;
    public PointF indicatorPosition = new PointF();
    public Rect indicatorBounds = new Rect();
    public CanvasOverlay(final Context context)
    {
        super(context);

        initAttributes(context, null);
    }

    public CanvasOverlay(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public final void initAttributes(final Context context, final AttributeSet attrs)
    {
        // Get the attributes
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CanvasOverlay);

        // Iterate through all set attributes
        final int count = array.getIndexCount();
        // getIndexCount covers only the attributes actually set, so unset ones are never visited.
        for (int i = 0; i < count; ++i)
        {
            // React on particular attributes
            final int attr = array.getIndex(i);
            if (attr == 0)
            {
                indicatorDrawable = array.getDrawable(attr);
            }
        }
        // A TypedArray must be recycled once read and must not be used afterwards.
        array.recycle();

        // The default oval is a 1-pixel black anti-aliased outline.
        if (indicatorDrawable == null)
        {
            indicatorDrawable = new ShapeDrawable(new OvalShape());
            ((ShapeDrawable)indicatorDrawable).getPaint().setStyle(Paint.Style.STROKE);
            ((ShapeDrawable)indicatorDrawable).getPaint().setStrokeWidth(1);
            ((ShapeDrawable)indicatorDrawable).getPaint().setColor(0xff000000);
            ((ShapeDrawable)indicatorDrawable).getPaint().setAntiAlias(true);
        }

        setDrawingCacheEnabled(false);
        // FrameLayout normally skips onDraw; clearing willNotDraw is what lets onDraw paint the
        // indicator.
        setWillNotDraw(false);
    }


    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Returning false passes every touch through to the views beneath the overlay.
        return false;
    }


    @Override
    public final void dispatchDraw(final Canvas canvas)
    {
        // While the indicator is shown, the children are not drawn at all.
        if (!eraserIndicatorVisible)
        {
            // Call super method
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public final void onDraw(final Canvas canvas)
    {
        if (eraserIndicatorVisible)
        {
            indicatorDrawable.draw(canvas);
        }
        else
        {
            super.onDraw(canvas);
        }
    }

    public void setEraserIndicatorVisible(boolean visible)
    {
        eraserIndicatorVisible = visible;

        if (visible)
        {
            // Everything starts at zero size at the origin; a drawable with bounds (0,0,0,0)
            // covers no pixels, so nothing shows until its bounds change.
            indicatorRadius = 0;
            indicatorPosition.set(0, 0);
            indicatorBounds.setEmpty();
            indicatorDrawable.setBounds(0, 0, 0, 0);
        }

        // Invalidate the drawing
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            // Use invalidate, if called from UI thread
            invalidate();
        }
        else
        {
            // Use postInvalidate, if called from non-UI thread
            postInvalidate();
        }
    }
}
