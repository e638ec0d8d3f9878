/*
 * Shows one book cover from an inflated layout and can darken it with a black overlay. setDimming
 * turns a dimming level into the overlay's alpha and requests a redraw. dispatchDraw then draws
 * the children and, when the alpha is above zero, draws the overlay over the cover image's
 * drawable bounds at the image's current position. The overlay starts fully transparent, so
 * nothing extra is drawn until the level drops below 1.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;

public class BookItemView extends FrameLayout
{
	public static final int NO_FLAGS = 0;

	/**
	 * Reused for each overlay draw, so dispatchDraw allocates no rectangle.
	 */
	public Rect coverBounds = new Rect();

	public int coverClipInset;

	public ImageView coverImage;

	public ShapeDrawable dimmingDrawable;

	public BookItemView(Context context)
	{
		super(context);
		init();
	}

	public BookItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public BookItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public final void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.book_item, this, true);
		coverImage = (ImageView) findViewById(R.id.book_item_cover_image);
		coverClipInset = getContext().getResources().getDimensionPixelSize(R.dimen.library_book_item_cover_clip_inset);

		float rounded = getResources().getDimension(R.dimen.cover_corner_radius);
		// Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
		// right-hand corners are rounded.
		float[] cornerRadius = new float[8];
		cornerRadius[0] = 0.0f;
		cornerRadius[1] = 0.0f;
		cornerRadius[2] = rounded;
		cornerRadius[3] = rounded;
		cornerRadius[4] = rounded;
		cornerRadius[5] = rounded;
		cornerRadius[6] = 0.0f;
		cornerRadius[7] = 0.0f;
		RoundRectShape shape = new RoundRectShape(cornerRadius, null, null);
		dimmingDrawable = new ShapeDrawable(shape);
		dimmingDrawable.getPaint().setAntiAlias(true);
		dimmingDrawable.getPaint().setColor(Color.BLACK);
		dimmingDrawable.getPaint().setAlpha(0x00);

		setWillNotDraw(false);
	}

	@Override
	public final void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (dimmingDrawable.getPaint().getAlpha() > 0)
		{
			coverBounds.set(coverImage.getDrawable().getBounds());
			// Drawable bounds are relative to the image, so they are moved to its place here,
			// translation truncated: left 10 with translationX 4.6 gives 14.
			coverBounds.offsetTo(coverImage.getLeft() + (int) coverImage.getTranslationX(),
				coverImage.getTop() + (int) coverImage.getTranslationY());

			coverBounds.left -= coverClipInset;
			dimmingDrawable.setBounds(coverBounds);

			dimmingDrawable.draw(canvas);
		}
	}

	public float getDimming()
	{
		// Inverse of setDimming with rounding loss: alpha 127 gives 1 - 127/255 ≈ 0.502.
		return 1.0f - dimmingDrawable.getPaint().getAlpha() / 255.0f;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setDimming(float dimming)
	{
		// Dimming 1 gives alpha 0 and no overlay, 0 gives opaque black; 0.5 gives (int)(0.5 * 255)
		// = 127.
		dimmingDrawable.getPaint().setAlpha((int) ((1.0f - dimming) * 255));

		invalidate();
	}
}
