/*
 * Makes a book page's top-right and bottom-right corners look rounded by overlaying two small
 * masks filled with the app background colour. onFinishInflate sizes the masks once and calls
 * addCorner for each. addCorner builds the curved shape and pins the mask to the right edge with
 * gravity.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.bamboopapertab.R;

import app.device.ResourceUtils;

public class BookPageView extends FrameLayout
{
	public BookPageView(Context context)
	{
		super(context);
	}

	public BookPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BookPageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public final void addCorner(float cornerRadius, boolean top)
	{
		View corner = new View(getContext());
		Path path = new Path();

		if (top)
		{
			// The arc is centred at (0, r) and runs from (r, r) up to (0, 0). The lines to (r, 0)
			// and (r, r) fill the region outside the curve.
			path.addArc(new RectF(-cornerRadius, 0.0f, cornerRadius, 2 * cornerRadius),
				0.0f, -90.0f);
			path.lineTo(cornerRadius, 0.0f);
			path.lineTo(cornerRadius, cornerRadius);
		}
		else
		{
			// This mirrors the top mask: the arc centred at (0, 0) runs from (r, 0) to (0, r), and
			// the fill covers the lower-right.
			path.addArc(new RectF(-cornerRadius, -cornerRadius,
				cornerRadius, cornerRadius),
				0.0f, 90.0f);
			path.lineTo(cornerRadius, cornerRadius);
			path.lineTo(cornerRadius, 0.0f);
		}

		PathShape shape = new PathShape(path, cornerRadius, cornerRadius);
		ShapeDrawable drawable = new ShapeDrawable(shape);
		Paint paint = drawable.getPaint();
		paint.setColor(getResources().getColor(R.color.app_background));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.0f);
		paint.setAntiAlias(true);

		corner.setBackgroundDrawable(drawable);

		LayoutParams params = generateDefaultLayoutParams();
		int gravity = Gravity.RIGHT;
		if (top)
		{
			gravity |= Gravity.TOP;
		}
		else
		{
			gravity |= Gravity.BOTTOM;
		}
		params.gravity = gravity;
		// The mask is an r-by-r square, the same size given to PathShape.
		params.height = (int) cornerRadius;
		params.width = params.height;
		addView(corner, params);
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();

		Resources res = getResources();
		Object instance = ResourceUtils.class;
		// For example, 12 px / 0.75 = 16 px. Flooring makes the int view size equal the PathShape
		// size, so the path draws unscaled.
		float cornerRadius = res.getDimensionPixelSize(R.dimen.cover_corner_radius)
			/ res.getFraction(R.fraction.library_view_cover_selected_book, 1, 1);
        // Round down to a whole pixel size.
        cornerRadius = (float) Math.floor(cornerRadius);

		addCorner(cornerRadius, true);
		addCorner(cornerRadius, false);
	}
}
