/*
 * Pre-renders a source bitmap into an internal width-by-height bitmap: scaled to full width,
 * center-cropped vertically and clipped to a rounded shape. It then draws that cached bitmap
 * stretched over the drawable's bounds. setBitmap does the rendering and can be called again to
 * swap the image into the same internal bitmap. onBoundsChange rebuilds boundsMatrix from
 * layerRect, which setBitmap creates together with the internal bitmap.
 */
package app.covers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * A drawable that renders a bitmap scaled to its width, vertically
 * center-cropped to its height, with rounded corners.
 */

public final class RoundedBitmapDrawable extends Drawable {
	public final RoundRectShape shape;
	public final Paint paint;

	public Bitmap bitmap;
	public RectF layerRect;
	public int width;
	public int height;

	// maps the rendered bitmap onto the drawable's bounds
	public Matrix boundsMatrix = new Matrix();

	public Matrix scaleMatrix = new Matrix();
	public Rect srcRect;
	public RectF dstRect;
	public RectF mappedRect;
	
	@SuppressLint("NewApi")
	public RoundedBitmapDrawable(Bitmap bitmap, int width, int height, float radius) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// Radii are x,y pairs starting at top-left and going clockwise; the top-left corner has
		// zero radius.
		float[] corners = new float[] { 0, 0, radius, radius, radius, radius, radius, 0 };
		shape = new RoundRectShape(corners, null, null);
		this.width = width;
		this.height = height;
		setBitmap(bitmap);
	}

	/**
	 * Renders the given bitmap, with rounded corners, into the internal bitmap.
	 * Passing null releases the internal bitmap.
	 * @param b - the bitmap
	 */
	public void setBitmap(Bitmap b) {

		if (b == null && bitmap != null) {				
			bitmap.recycle();
			bitmap = null;
		}

		if (b == null) {
			return;
		}

		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			layerRect = new RectF(0, 0, width, height);
		} else {
			// Reusing the internal bitmap means the previous render must be cleared first.
			bitmap.eraseColor(Color.TRANSPARENT);
		}

		shape.resize(width, height);

		scaleMatrix.reset();
		float scaleWidth = width / (float) b.getWidth();
		float scaleHeight = scaleWidth;
		scaleMatrix.setScale(scaleWidth, scaleHeight);

		// Example: width 200, height 300 and a 400x800 source give scale 0.5, 600 visible source
		// rows, 200 excess rows and an offset of 100, so srcRect becomes (0,100,400,700).
		float excessHeight = b.getHeight() - height / scaleHeight;
		int dHeight = (int) (excessHeight*0.5f);

		if (srcRect == null) {
			srcRect = new Rect();
		}
		int startWidth = 0;
		int endWidth = startWidth + Math.round(b.getWidth());
		int endHeight = Math.round(height / scaleHeight);
		srcRect.set(startWidth, dHeight, endWidth, dHeight + endHeight);

		if (dstRect == null) {
			dstRect = new RectF();
		}
		dstRect.set(0, 0, endWidth, endHeight);

		if (mappedRect == null) {
			mappedRect = new RectF();
		}

		// In the example mappedRect becomes (0,0,200,300); because scaleMatrix only scales, its
		// left and top stay 0.
		scaleMatrix.mapRect(mappedRect, dstRect);

		Canvas canvas = new Canvas(bitmap);
		// The layer confines SRC_IN to the shape just drawn into it before the result is merged
		// into the internal bitmap.
		int saveCount = canvas.saveLayer(layerRect, paint);
		shape.resize(width, height);
		shape.draw(canvas, paint);
		canvas.save();
		canvas.translate(-mappedRect.left, -mappedRect.top);
		canvas.concat(scaleMatrix);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(b, srcRect, dstRect, paint);
		// The shared paint must lose SRC_IN, or the next setBitmap would draw its shape onto an
		// empty layer and keep nothing.
		paint.setXfermode(null);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void draw(Canvas canvas) {
		// No paint is passed here, so setAlpha and setColorFilter only affect later setBitmap
		// renders, not this draw.
		canvas.drawBitmap(bitmap, boundsMatrix, null);
	}

	@Override
	public int getOpacity() {
		// Pixels outside the rounded shape are transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}		
	
	@Override
	public void onBoundsChange(Rect bounds) {
		boundsMatrix.setRectToRect(layerRect, new RectF(bounds), Matrix.ScaleToFit.FILL);
	}		

}
