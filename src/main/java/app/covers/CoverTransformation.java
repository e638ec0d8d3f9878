/*
 * Decodes a drawable resource into a cover bitmap of the requested size. It reads the image
 * bounds, picks the largest centered region with the target aspect ratio, and decodes only that
 * region. It then scales the region into a rounded-corner mask drawn on the result bitmap, which
 * is options.inBitmap when given and a new ARGB_8888 bitmap otherwise.
 */
package app.covers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;

import com.renreria.bamboopapertab.R;

import app.bitmap.BitmapCache;
import app.bitmap.BitmapLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops cover images and applies corner radius
 */
public final class CoverTransformation extends BitmapLoader {

	public CoverTransformation(BitmapCache cache) {
		super(cache);
	}
	
	@Override
	public Bitmap decodeBitmap(Context context, int resId, int width, int height, BitmapFactory.Options options) {
		Bitmap bitmap = null;

		//gets image size.
		BitmapFactory.Options justInfo = new BitmapFactory.Options();
		// Only the dimensions are read here; no pixels are allocated.
		justInfo.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, justInfo);
		int originalWidth = justInfo.outWidth;
		int originalHeight = justInfo.outHeight;
				
		Matrix imageToBitmap = null;
		
		RectF bitmapRect = new RectF(0, 0, width, height);
		imageToBitmap = new Matrix();
		RectF imageRect = new RectF(0, 0, originalWidth, originalHeight);
		// Fitting the target rect into the image with CENTER and mapping it gives the biggest
		// centered image region of the target aspect. For example, 200x300 fitted into a 1000x1000
		// image scales by 10/3 to 666.7x1000 at left 166.7.
		imageToBitmap.setRectToRect(bitmapRect, imageRect, Matrix.ScaleToFit.CENTER);
		RectF targetRect = new RectF(bitmapRect);
		imageToBitmap.mapRect(targetRect);
		Rect srcRect = new Rect();
		// Rounding outward keeps every partially covered pixel, giving columns 166..834 in that
		// example.
		targetRect.roundOut(srcRect);

		//decompress
		InputStream inputStream = null;
		BitmapRegionDecoder decoder = null;
		try {
			inputStream = context.getResources().openRawResource(resId);
			decoder = BitmapRegionDecoder.newInstance(inputStream, true);
			bitmap = decoder.decodeRegion(srcRect, new BitmapFactory.Options());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (decoder != null) {
				decoder.recycle();
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {					
			}
		}

		//this is the cover result render thing
		Bitmap result = (options.inBitmap == null) ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : options.inBitmap;

		Resources res = context.getResources();				
		float radius = res.getDimension(R.dimen.cover_corner_radius);
		// Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the right-hand
		// corners are rounded.
		float[] corners = new float[] { 0, 0, radius, radius, radius, radius, 0, 0 };
		final RoundRectShape shape = new RoundRectShape(corners, null, null);
		shape.resize(width, height);
		final Paint roundRectPaint = new Paint();
		roundRectPaint.setColor(Color.RED);
		roundRectPaint.setAntiAlias(true);
		roundRectPaint.setDither(true);
		roundRectPaint.setFilterBitmap(true);
		Canvas roundRectCanvas = new Canvas(result);
		// A reused bitmap may still hold an older cover, so it is cleared before the mask is
		// drawn.
		result.eraseColor(Color.TRANSPARENT);
		shape.draw(roundRectCanvas, roundRectPaint);
		// SRC_IN keeps the image only where the opaque shape was drawn, so the red paint color
		// never shows.
		roundRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		roundRectCanvas.drawBitmap(bitmap, null, bitmapRect, roundRectPaint);

		return result;
	}

}
