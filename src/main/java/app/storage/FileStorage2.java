package app.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.navigation.fragment.AppHelpers;

import app.bitmap.BitmapCache;
import app.broadcast.LocalBroadcasts;
import app.brush.config.ToolsetLoader;
import app.device.EmptyDirDeleteTask;
import app.device.FileDeleteTask;
import app.device.FileUtils;
import app.source.ImageSource;
import app.ink.Page;
import app.ink.BrushSelection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores and loads page content (vector graphics, bitmaps, raw buffers) as files, turning each Uri
 * into a File through the PathResolver service. Deletions, snapshot saves and buffer saves run on
 * one single-thread executor, so they run in submission order. Async bitmap loads run on a
 * three-thread pool. Free-space checks send a local broadcast when they fail.
 */
public final class FileStorage2 implements ImageStore {

	public PathResolver resolver;
	public BitmapCache bitmapCacheManager;
	public ToolsetLoader toolManager;

	public ExecutorService threadPool;
	public ExecutorService backgroundExecutor;
	public LocalBroadcasts broadcaster;

	public FileStorage2(Context context) {
		this.resolver = (PathResolver)context.getSystemService("pathResolver");
		this.bitmapCacheManager = (BitmapCache)context.getSystemService("bitmapCacheManager");
		this.toolManager = (ToolsetLoader)context.getSystemService("ToolManager");

		backgroundExecutor = Executors.newSingleThreadExecutor();
		threadPool = Executors.newFixedThreadPool(3);
		broadcaster = LocalBroadcasts.getInstance(context);
	}

	/**
	 * Decodes only the image bounds first, then turns the same options into full-decode options.
	 * It returns null for a missing file or a directory. A null result, as passed on by
	 * loadBitmap, makes BitmapFactory use its defaults.
	 */
	public BitmapFactory.Options createBitmapOptions(Uri uri) {
		File file = resolver.toFile(uri);
		if (!file.exists() || file.isDirectory()) {
			return null;
		}

		String path = file.getAbsolutePath();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;

		BitmapFactory.decodeFile(path, options);

		options.inJustDecodeBounds = false;
		options.inScaled = false;

		// inSampleSize is set to 1 above, so the usable-bounds check rests on the decoded width
		// and height. A pooled bitmap is looked up only when both are positive, because the pool
		// needs the target size. inMutable is required for inBitmap reuse.
		if (options.outWidth > 0 && options.outHeight > 0 && options.inSampleSize > 0) {
			options.inMutable = true;

			Bitmap bitmap = bitmapCacheManager.getBitmapPool().findReusableBitmap(options);
			if (bitmap != null) {
				options.inBitmap = bitmap;
			}
		}

		return options;
	}

	@Override
	public void clearPageCache(final Page page) {
		final ArrayList<Uri> paths = new ArrayList<>();
		paths.add(page.vectorGraphicsUri);
		paths.add(page.snapshotUri);
		paths.add(page.rasterGraphicsUri);
		paths.add(page.thumbUri);

		for (app.ink.ImageItem image : page.images) {
			image.deleted = true;
			paths.add(image.imageUri);
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (Uri uri : paths) {
					File file = resolver.toFile(uri);
					FileUtils.deleteRecursively(file, false);
				}
			}
		};

		backgroundExecutor.execute(runnable);
	}

	@Override
	public boolean saveImage(PageData data, float scale, Uri... uris) {
		ImageSource[] targets = toUriTargets(uris);
		if (targets.length < 1) {
			throw new IllegalArgumentException("uris can not be empty or null");
		}

		boolean result;
		try {
			ByteBuffer stream = AppHelpers.writeVectorGraphics(data.pages, data.bounds, scale);
			FileUtils.writeBuffer((File) targets[0].file, stream);
			for (int i = 1; i < targets.length; ++i) {
				FileUtils.copyFile((File) targets[0].file, (File) targets[i].file);
			}
			result = true;

		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	@Override
	public PageData loadImage(Uri uri, float scale, RectF targetGraphicsBox) {
		File file = resolver.toFile(uri);
		BrushSelection toolSet = toolManager.getToolset();

		if (targetGraphicsBox == null) {
			throw new IllegalArgumentException("targetGraphicsBox can not be null");
		}

		/* work on a copy of the target box */
		RectF box = new RectF(targetGraphicsBox);

		PageData result = null;
		FileInputStream is = null;
		try {
			// Files without the bpvg extension are read fully into a buffer. Files with it are
			// streamed and also need the current toolset. On IOException the error is logged and
			// null is returned.
			if (!FileUtils.hasBpvgExtension(file)) {
				ByteBuffer stream = FileUtils.readToBuffer(file, null);
				result = AppHelpers.readVectorGraphics(stream, box, scale);

			} else {
				is = new FileInputStream(file);
				result = AppHelpers.readBpvg(is, box, scale, toolSet);
			}
		} catch (IOException e) {
			Log.e("LoadVectorGraphics", e.getMessage(), e);

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	@Override
	public boolean removeImage(Uri uri) {
		File file = resolver.toFile(uri);
		return file.exists();
	}

	@Override
	public boolean saveBitmap(Bitmap bitmap, Uri... uris) {
		SaveTask.BitmapSaveTask task = new SaveTask.BitmapSaveTask(resolver, bitmap, null, toUriTargets(uris));
		return task.save();
	}

	@Override
	public void saveBitmapSnapshot(Bitmap bitmap, Uri... uris) {
		SaveTask.BitmapSaveTask task = new SaveTask.BitmapSaveTask(resolver, bitmap, null, toUriTargets(uris));
		backgroundExecutor.execute(task);
	}

	@Override
	public void saveBuffer(ByteBuffer buffer, BatchCallback callback, Uri... uris) {
		SaveTask.ByteBufferSaveTask task = new SaveTask.ByteBufferSaveTask(buffer, callback, toUriTargets(uris));
		backgroundExecutor.execute(task);
	}

	@Override
	public Bitmap loadBitmap(Uri uri) {
		File file = resolver.toFile(uri);
		Bitmap bitmap = null;
		FileInputStream in = null;

		BitmapFactory.Options options = createBitmapOptions(uri);

		try {
			in = new FileInputStream(file);
			// Any failure while opening or decoding is rethrown as LoadException. A null decode
			// result also throws below, so callers never receive a null bitmap.
			bitmap = BitmapFactory.decodeStream(new ImageLoadTask.FullySkippingStream(in), null, options);

		} catch (Exception e) {
			throw new ImageLoadTask.LoadException("Bitmap loading failed!", e);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		if (bitmap == null) {
			throw new ImageLoadTask.LoadException();
		}

		return bitmap;
	}

	@Override
	public void loadBitmapAsync(Uri uri, ImageCallback callback) {
		File file = resolver.toFile(uri);

		// For a missing file or a directory, the callback runs right away on the calling thread
		// with a null bitmap, instead of being queued.
		if (file.exists() && !file.isDirectory()) {
			ImageLoadTask.BinaryLoadTask task = new ImageLoadTask.BinaryLoadTask(uri, file, callback);
			threadPool.execute(task);

		} else {
			if (callback != null) {
				callback.onImageSaved(uri, null);
			}
		}
	}

	@Override
	public void deleteFileAsync(Uri uri) {
		File file = resolver.toFile(uri);
		// Runs on AsyncTask's shared executor, not on this class's own executors, so its order
		// relative to backgroundExecutor work is not fixed.
		AsyncTask.execute(new EmptyDirDeleteTask(file));
	}

	@Override
	public void prepareFile(Uri uri) {
		File file = resolver.toFile(uri);
		AsyncTask.execute(new FileDeleteTask(file));
	}

	@Override
	public boolean isReady() {
		// 20 MiB
		boolean result = FileUtils.hasFreeSpace(resolver.getWorkDir(), 20971520L);
		if (result == false) {
			Intent intent = new Intent("com.renreria.bamboopapertab.FilePersistence.LOW_STORAGE_SPACE_BROADCAST");
			broadcaster.sendBroadcast(intent);
		}
		return result;
	}

	@Override
	public boolean hasFreeSpace(long tolerance) {
		// Sends a different broadcast action than isReady, so receivers can tell the fixed startup
		// threshold apart from a caller-chosen tolerance.
		boolean result = FileUtils.hasFreeSpace(resolver.getWorkDir(), tolerance);
		if (result == false) {
			Intent intent = new Intent("com.renreria.bamboopapertab.FilePersistence.INSUFFICIENT_STORAGE_SPACE_BROADCAST");
			broadcaster.sendBroadcast(intent);
		}
		return result;
	}


	@Override
	public boolean isTempFile(Uri uri) {
		File file = resolver.toFile(uri);
		return file.exists() && file.canExecute();
	}

	/**
	 * Targets keep the order of the given uris. saveImage relies on this, since index 0 is the one
	 * actually written.
	 */
	public ImageSource[] toUriTargets(Uri[] uris) {
		ImageSource[] targets = new ImageSource[uris.length];
		for (int i = 0; i < uris.length; ++i) {
			targets[i] = new ImageSource(resolver.toFile(uris[i]), uris[i], 3);
		}

		return targets;
	}

}
