/*
 * Builds a style preview from a drawable resource. It divides the requested size by display
 * density to get an area in image pixels and picks a source region around the image center,
 * widened by a compensation margin. It decodes only that region and scales it into a
 * rounded-corner mask on the result bitmap. When the image is smaller than the requested area, it
 * instead uses a centered region sized by BitmapUtils.computeScale.
 */
package app.covers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;

import com.renreria.bamboopapertab.R;

import app.bitmap.BitmapCache;
import app.bitmap.BitmapLoader;
import app.render.gl.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads style cover previews. 
 */
public final class StylePreviewTransformation extends BitmapLoader {

	public StylePreviewTransformation(BitmapCache cache) {
		super(cache);
	}
	@Override
	public Bitmap decodeBitmap(Context context, int resId, int width, int height, BitmapFactory.Options options) {
		Bitmap bitmap = null;

		float scale = context.getResources().getDisplayMetrics().density;		
		BitmapFactory.Options justInfo = new BitmapFactory.Options();
		// Only bounds are decoded; outWidth and outHeight feed the region math below.
		justInfo.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, justInfo);
	
		int dWidth = (int) (width / scale);
		int dHeight = (int) (height / scale);
	
		float compensationWidth = context.getResources().getDimensionPixelSize(R.dimen.style_preview_open_book_compensation_width) / scale;
		
		Rect srcRect = new Rect();
		// The margin is added on the left only and split evenly above and below. For example,
		// density 2, size 400x600 and a 40px margin give a 200x300 area and a margin of 20, so a
		// 1000x1000 image yields the region (380,340,600,660).
		int startWidth = (int) ((justInfo.outWidth - dWidth) * 0.5f - compensationWidth);
		int startHeight = (int) ((justInfo.outHeight - dHeight - compensationWidth) * 0.5f);
		if (dWidth > justInfo.outWidth || dHeight > justInfo.outHeight) {
			// the image is smaller than the requested area: center a scaled region instead
			int targetWidth = dWidth;
			int targetHeight = dHeight;
			float imageWidth = justInfo.outWidth;
			float imageHeight = justInfo.outHeight;
			float ratio = BitmapUtils.computeScale(targetWidth, targetHeight, imageWidth, imageHeight, imageWidth, imageHeight, false);
			int bitmapWidth = (int) (targetWidth * ratio);
			int bitmapHeight = (int) (targetHeight * ratio);		
			int dx0 = (int) ((justInfo.outWidth - bitmapWidth) * 0.5f);
			int dy0 = (int) ((justInfo.outHeight - bitmapHeight) * 0.5f);
			// Clamping keeps the region's origin inside the image when the scaled size exceeds the
			// image.
			dx0 = Math.max(0, dx0);
			dy0 = Math.max(0, dy0);
			srcRect.set(dx0, dy0, bitmapWidth + dx0, bitmapHeight + dy0);
		} else {
			// The float margin is truncated to an int when it is added to the right and bottom
			// ends.
			srcRect.set(startWidth, startHeight, startWidth + (int) compensationWidth + dWidth,
					startHeight + (int) compensationWidth + dHeight);
		}

		//decompress
		InputStream inputStream = null;
		BitmapRegionDecoder decoder = null;
		try {
			inputStream = context.getResources().openRawResource(resId);
			decoder = BitmapRegionDecoder.newInstance(inputStream, false);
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
		
		// The decoded region is stretched to fill the whole result, so its aspect ratio is not
		// kept.
		RectF dstRect = new RectF(0, 0, width, height);

		//this is the cover result render thing
		Bitmap result = (options.inBitmap == null) ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : options.inBitmap;

		Resources res = context.getResources();				
		float radius = res.getDimension(R.dimen.cover_corner_radius);
		// This is the same radii array that RoundedBitmapDrawable uses.
		float[] corners = new float[] { 0, 0, radius, radius, radius, radius, radius, 0 };

		final RoundRectShape shape = new RoundRectShape(corners, null, null);
		shape.resize(width, height);
		final Paint roundRectPaint = new Paint();
		roundRectPaint.setColor(Color.RED);
		roundRectPaint.setAntiAlias(true);
		roundRectPaint.setDither(true);
		roundRectPaint.setFilterBitmap(true);
		Canvas roundRectCanvas = new Canvas(result);
		// Clearing first matters when options.inBitmap still holds an older image.
		result.eraseColor(Color.TRANSPARENT);
		shape.draw(roundRectCanvas, roundRectPaint);
		// SRC_IN leaves the decoded image only inside the drawn shape.
		roundRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		roundRectCanvas.drawBitmap(bitmap, null, dstRect, roundRectPaint);			

		return result;
	}

}
