/*
 * Bitmap helpers for drawing a request's source into a sized output bitmap with optional
 * rescaling, choosing and checking decode sample sizes, rotating, native averaged downsampling,
 * and saving through Bitmap.compress or a row-by-row PNG encoder. The static initializer loads the
 * native library that downsample relies on, so class loading fails with an UnsatisfiedLinkError if
 * it is absent. renderBitmap passes the output rectangle's own size to renderBitmapScaled, which
 * keeps request.outputBitmap as reusable state across calls.
 */
package com.renreria.bamboopapertab.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {
	static {
		final String TAG = BitmapUtils.class.getSimpleName();
		Log.i(TAG, "Loading BambooPaper native library...");
		System.loadLibrary("BambooPaper");
		Log.i(TAG, "Loading BambooPaper native library... SUCCESS.");
	}

	private BitmapUtils() {
	}

	private static native void downsampleAveraged(Bitmap source, Bitmap dest);

	public static Bitmap renderBitmap(BitmapRenderRequest request) {
		return renderBitmapScaled(request, request.outputRect.width(), request.outputRect.height());
	}

	public static Bitmap renderBitmapScaled(BitmapRenderRequest request, int dstWidth, int dstHeight) {
		final int width = request.drawRect.width();
		final int height = request.drawRect.height();
		final int dstWidthInit = request.outputRect.width();
		final int dstHeightInit = request.outputRect.height();
		// The request's output bitmap is reused only when it already has the output rectangle's
		// size; otherwise it is recycled and replaced, and the request field now holds the new
		// bitmap for later calls.
		if (request.outputBitmap == null)
			request.outputBitmap = Bitmap.createBitmap(dstWidthInit, dstHeightInit, Bitmap.Config.ARGB_8888);
		else if (request.outputBitmap.getWidth() != dstWidthInit || request.outputBitmap.getHeight() != dstHeightInit) {
			if (!request.outputBitmap.isRecycled()) {
				request.outputBitmap.recycle();
			}
			request.outputBitmap = Bitmap.createBitmap(dstWidthInit, dstHeightInit, Bitmap.Config.ARGB_8888);
		}
		request.outputBitmap.setDensity(request.sourceBitmap.getDensity());
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
		Canvas canvas = new Canvas();
		canvas.setBitmap(request.outputBitmap);
		// The whole source is stretched into drawRect with filtering, so drawRect decides
		// placement and scale inside the output.
		canvas.drawBitmap(request.sourceBitmap, new Rect(0, 0, request.sourceBitmap.getWidth(), request.sourceBitmap.getHeight()), request.drawRect, paint);
		// Detaches the output bitmap from the canvas once drawing is done.
		canvas.setBitmap(null);

		Bitmap dstBitmap;
		if (dstWidthInit == dstWidth && dstHeightInit == dstHeight) {
			dstBitmap = request.outputBitmap;
		} else {
			// Only this branch returns a separate bitmap; request.outputBitmap stays at the output
			// rectangle's size.
			dstBitmap = Bitmap.createScaledBitmap(request.outputBitmap, dstWidth, dstHeight, true);
		}
		return dstBitmap;
	}

	public static float getDensityScale(DisplayMetrics metrics) {
		// Scales against the 160 dpi baseline, so 320 dpi gives 2.0 and 240 dpi gives 1.5.
		return metrics.densityDpi * (1f / 160f);
	}

	public static boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat compress, int quality) {

		boolean ret = false;
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(new File(filePath));
			final boolean compressed = bitmap.compress(compress, quality, out);
			out.close();
			// Success is reported only after the stream closes without error; any exception leaves
			// the result false.
			ret = compressed;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				// empty catch
			}
		}
		return ret;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Doubles while both dimensions exceed the request: 4000x3000 toward 1000x1000 goes 1, 2,
		// 4 (1000 is not above 1000), then returns 2.
		while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
			inSampleSize *= 2;
		}

		// If the loop never runs, 1 / 2 yields 0 in integer division.
		return inSampleSize / 2;
	}

	public static Bitmap rotateBitmap(int angle, Bitmap source) {
		Bitmap bitmap = null;
		if (source != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		return bitmap;
	}

	public static Bitmap downsample(Bitmap bitmap, Bitmap scaledBitmap) {
		BitmapUtils.downsampleAveraged(bitmap, scaledBitmap);
		return scaledBitmap;
	}

	public static void writePng(OutputStream outputStream, Bitmap bitmap) throws IOException {
		final int compressionLevel = 3;
		BitmapUtils.encodePng(outputStream, bitmap, compressionLevel);
	}

	public static void encodePng(OutputStream outputStream, Bitmap bitmap, int compressionLevel) throws IOException {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		a.a.a.a.e imageInfo = new a.a.a.a.e(width, height, 8, true);
		a.a.a.a.j imageWriter = null;

		try {
			imageWriter = new a.a.a.a.j(outputStream, imageInfo);
			imageWriter.a(compressionLevel);

			a.a.a.a.g imageLine = new a.a.a.a.g(imageInfo);
			// One row buffer is reused for every line, so memory stays at width ints.
			int[] pixelBuffer = new int[width];

			for (int y = 0; y < height; ++y) {
				bitmap.getPixels(pixelBuffer, 0, width, 0, y, width, 1);

				for (int x = 0, i = 0; x < width; ++x, ++i) {
					int pixarg = pixelBuffer[i];
					// Shifts move each channel of the packed ARGB int into the low byte, in red,
					// green, blue, alpha order; higher bits are not masked here.
					a.a.a.a.f.a(imageLine, x, pixarg >> 16, pixarg >> 8, pixarg, pixarg >> 24);
				}

				imageWriter.a(imageLine);
			}
		} finally {
			if (imageWriter != null)
				imageWriter.a();
		}
	}

	public static boolean matchesDecodeOptions(Bitmap bitmap, BitmapFactory.Options options) {
		// An inSampleSize of zero throws ArithmeticException here.
		final int desiredWidth = options.outWidth / options.inSampleSize;
		final int desiredHeight = options.outHeight / options.inSampleSize;

		return (bitmap.getWidth() == desiredWidth)
		  && (bitmap.getHeight() == desiredHeight)
		  && (bitmap.getConfig() == Bitmap.Config.ARGB_8888)
		  ;
	}
}
