package app.device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;

import com.renreria.bamboopapertab.R;

/**
 * Static resource helpers only.
 */
public abstract class ResourceUtils {
    static {
        new ColorMatrixColorFilter(new float[]{
                0,0,0,0,0xff,
                0,0,0,0,0xff,
                0,0,0,0,0xff,
                0,0,0,-1,0xff,
        });
    }

    /**
     * This value is shared by all callers and may only be read or written while holding lock.
     */
    public static TypedValue typedValue = new TypedValue();
    public static Object lock = new Object();

    /**
     * Acquire an exclusive value lock and read a float resource value.
     */
    public static float readFloatResource(Resources res, int id) {
        // Without the lock, a concurrent caller could overwrite typedValue between getValue and
        // getFloat.
        synchronized (lock) {
            res.getValue(id, typedValue, true);
            return typedValue.getFloat();
        }
    }

    /**
     * Builds a SparseArray<String> from two arrays, one containing keys, the other values.
     *
     * @param keyArrayArrayResId an id of either a resource id array if isKeyStringid is {@code true}
     *                           or an integer array
     * @param valueArrayResId a {@link String} array id resource
     * @param isKeyStringid whether keyArrayArrayResId is a resId array or an integer array
     */
    public static SparseArray<String> buildStringSparseArray(final Resources res,
                                                             @ArrayRes final int keyArrayArrayResId,
                                                             @ArrayRes final int valueArrayResId,
                                                             final boolean isKeyStringid) {
        final int[] keys = isKeyStringid ? getResourceIdArray(res, keyArrayArrayResId) : res.getIntArray(keyArrayArrayResId);
        final String[] values = res.getStringArray(valueArrayResId);
        // Keys and values are paired by index, so arrays of different lengths are rejected rather
        // than truncated.
        if (keys.length != values.length) throw new IllegalArgumentException("Keys and values lengths do not match!");
        final SparseArray<String> sparseArray = new SparseArray<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            final int key = keys[i];
            // If a key appears twice, the later value replaces the earlier one.
            sparseArray.put(key, values[i]);
        }
        return sparseArray;
    }

    /**
     * Builds a SparseIntArray from two integer arrays, one containing keys, the other values.
     *
     * @param keyArrayArrayResId an id of either a resource id array if isKeyStringid is {@code true}
     *                           or an integer array
     * @param valueArrayResId an id of either a resource id array if isValueStringid is {@code true}
     *                        or an integer array
     * @param isKeyStringid whether keyArrayArrayResId is a resId array or an integer array
     * @param isValueStringid whether valueArrayResId is a resId array or an integer array
     */
    @NonNull
    public static SparseIntArray buildIntSparseArray(final Resources res,
                                                     @ArrayRes final int keyArrayArrayResId,
                                                     @ArrayRes final int valueArrayResId,
                                                     final boolean isKeyStringid,
                                                     final boolean isValueStringid) {
        final int[] keys = isKeyStringid ? getResourceIdArray(res, keyArrayArrayResId) : res.getIntArray(keyArrayArrayResId);
        final int[] values = isValueStringid ? getResourceIdArray(res, valueArrayResId) : res.getIntArray(valueArrayResId);

        if (keys.length != values.length) throw new IllegalArgumentException("Keys and values lengths do not match!");
        final SparseIntArray sparseArray = new SparseIntArray(keys.length);
        for (int i = 0; i < keys.length; i++) {
            sparseArray.put(keys[i], values[i]);
        }
        return sparseArray;
    }

    /**
     * @return an array of resId integers corresponding to the array defined by {@code idResId}.
     * If a resource id cannot be found then -1 is used instead.
     */
    public static int[] getResourceIdArray(Resources res, @ArrayRes int idResId) {
        final TypedArray typedArray = res.obtainTypedArray(idResId);
        final int[] ids = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            // Entries that are not resource references become -1.
            ids[i] = typedArray.getResourceId(i, -1);
        }
        // The typed array must be recycled after the last read and cannot be used after that.
        typedArray.recycle();
        return ids;
    }

    /**
     * Reads an array whose items are resource references (their ids) or plain integers.
     */
    public static int[] readIntArray(Resources res, @ArrayRes int arrayResId) {
        final TypedArray typedArray = res.obtainTypedArray(arrayResId);
        final int[] values = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            final int resId = typedArray.getResourceId(i, 0);
            values[i] = resId != 0 ? resId : typedArray.getInt(i, -1);
        }
        typedArray.recycle();
        return values;
    }

    /**
     * Computes the preview size used in the store.
     *
     * @param context the application context.
     * @param desiredViewId the id that should be used for the preview size.
     *
     * @return the preview size.
     */
    public static Point getStorePreviewSize(Context context, int desiredViewId) {
        Point displaySize = new Point();
        Point previewSize = new Point();

        updateDisplaySize(context, displaySize, false);

        Resources res = context.getResources();

        // This is always the long side over the short side, so it is at least 1 in either
        // orientation. For example, 1600x2560 gives 1.6.
        float ratio = (float) Math.max(displaySize.x, displaySize.y) / (float) Math.min(displaySize.x, displaySize.y);
        int fractionId = -1;
        boolean useHeight = res.getBoolean(R.bool.store_use_height_percentage);

        // There are three bands: below the square threshold, below the long threshold, and
        // everything else.
        if (ratio < readFloatResource(res, R.fraction.device_aspect_ratio_threshold_square)) {
            if (desiredViewId == R.id.store_preview_image_size_fraction) {
                fractionId = useHeight ? R.fraction.store_preview_image_height_fraction_square : R.fraction.store_preview_image_width_fraction_square;
            } else if (desiredViewId == R.id.store_style_preview_book_size_fraction) {
                fractionId = useHeight ? R.fraction.store_style_preview_book_height_fraction_square : R.fraction.store_style_preview_book_width_fraction_square;
            }
        } else if (ratio < readFloatResource(res, R.fraction.device_aspect_ratio_threshold_long)) {
            if (desiredViewId == R.id.store_preview_image_size_fraction) {
                fractionId = useHeight ? R.fraction.store_preview_image_height_fraction_normal : R.fraction.store_preview_image_width_fraction_normal;
            } else if (desiredViewId == R.id.store_style_preview_book_size_fraction) {
                fractionId = useHeight ? R.fraction.store_style_preview_book_height_fraction_normal : R.fraction.store_style_preview_book_width_fraction_normal;
            }
        } else {
            if (desiredViewId == R.id.store_preview_image_size_fraction) {
                fractionId = useHeight ? R.fraction.store_preview_image_height_fraction_long : R.fraction.store_preview_image_width_fraction_long;
            } else if (desiredViewId == R.id.store_style_preview_book_size_fraction) {
                fractionId = useHeight ? R.fraction.store_style_preview_book_height_fraction_long : R.fraction.store_style_preview_book_width_fraction_long;
            }
        }
        // An unknown desiredViewId leaves the id at -1.
        if (fractionId == -1) {
            throw new Resources.NotFoundException("Could not determine fraction for id: " + desiredViewId);
        }
        // With base and pbase both 1, this returns the raw fraction.
        float sizeFraction = res.getFraction(fractionId, 1, 1);
        if (useHeight) {
            // Adding 0.5 before truncating rounds to the nearest pixel. For example, height 2560
            // with fraction 0.25 gives y = 640 and x = round(640 / 1.6) = 400. The preview is
            // never wider than it is tall.
            previewSize.y = (int) (0.5f + sizeFraction * (float) displaySize.y);
            previewSize.x = (int) (0.5f + previewSize.y / ratio);
        } else {
            previewSize.x = (int) (0.5f + sizeFraction * (float) displaySize.x);
            // Multiplying by ratio (at least 1) makes y at least x here as well.
            previewSize.y = (int) (0.5f + previewSize.x * ratio);
        }
        return previewSize;
    }

    /**
     * Computes the height of the system navigation bar.
     *
     * @param context the application context.
     *
     * @return the height of the system navigation bar.
     */
    public static int getNavigationBarHeight(Context context) {
        // The result stays -1 if none of the three dimensions can be read.
        int height = -1;
        Resources res = context.getResources();
        int resourceId = -1;
        try {
            // The portrait value is read first and then overwritten by the landscape one. If the
            // portrait lookup throws, the landscape lookup is skipped.
            height = res.getDimensionPixelOffset(res.getIdentifier("navigation_bar_height_portrait", "dimen", "android"));
            int landscapeId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            height = res.getDimensionPixelOffset(landscapeId);
            resourceId = landscapeId;
        } catch (Resources.NotFoundException ignored) {}

        // resourceId is set only when the landscape read succeeded, so any other outcome falls
        // back to the generic dimension.
        if (resourceId < 0) {
            try {
                height = res.getDimensionPixelOffset(res.getIdentifier("navigation_bar_height", "dimen", "android"));
            } catch (Resources.NotFoundException ignored) {}
        }
        return height;
    }

    /**
     * Updates a Point based on its dimensions.
     *
     * @param context the application context.
     * @param display a Point object to retrieve the display dimensions into.
     * @param forcePortrait whether the size should be portrait.
     *
     * @return {@code true} if the real display size differs from the usable size, {@code false} if it does not.
     */
    public static boolean updateDisplaySize(Context context, Point display, boolean forcePortrait) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display dsp = windowManager.getDefaultDisplay();
        // The real size includes system decorations, while getSize gives the usable area. changed
        // compares the two.
        dsp.getRealSize(display);
        Point size = new Point();
        dsp.getSize(size);

        final int orientation = context.getResources().getConfiguration().orientation;
        final boolean dexMode = DeviceUtils.isDexMode(context);
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        final boolean changed = display.x != size.x || display.y != size.y;

        // Uses the current size range for resizable window sizes in DeX mode.
        if (dexMode && changed) {
            Point smallestPoint = new Point();
            Point largestPoint = new Point();
            dsp.getCurrentSizeRange(smallestPoint, largestPoint);
            // The larger coordinate of each range point is used as the short side and the long
            // side, which are then ordered to match the current orientation.
            int smallestSide = Math.max(smallestPoint.x, smallestPoint.y);
            int largestSide = Math.max(largestPoint.x, largestPoint.y);
            if (isLandscape) {
                display.set(largestSide, smallestSide);
            } else {
                display.set(smallestSide, largestSide);
            }
        }
        // This runs after the DeX adjustment, so the result always has x no greater than y.
        if (forcePortrait) {
            if (display.x > display.y) {
                display.set(display.y, display.x);
            }
        }
        // The result reflects the sizes before any DeX or portrait adjustment.
        return changed;
    }

    /**
     * Loads the scaling factor used for generating page thumbnails.
     *
     * @param context the application context.
     * @return the scaling factor used for generating page thumbnails.
     */
    public static float getThumbnailScale(Context context, int width, int height) {
        context.getResources().getDisplayMetrics();
        // A width of 0 gives Infinity, which selects scaleAbove2. A size of 0x0 gives NaN, which
        // fails every comparison and leads to -1.
        float screenAspectRatio = (float) height / (float) width;

        float thumbnailThreshold1 = context.getResources().getFraction(R.fraction.browse_pages_thumbnail_1, 1, 1);
        float thumbnailThreshold2 = context.getResources().getFraction(R.fraction.browse_pages_thumbnail_2, 1, 1);
        float scaleBelow1 = context.getResources().getFraction(R.fraction.browse_pages_thumbnail_scale_below_1, 1, 1);
        float scaleBetween1And2 = context.getResources().getFraction(R.fraction.browse_pages_thumbnail_scale_between_1_and_2, 1, 1);
        float scaleAbove2 = context.getResources().getFraction(R.fraction.browse_pages_thumbnail_scale_above_2, 1, 1);

        float scale;
        if (screenAspectRatio <= thumbnailThreshold1) {
            scale = scaleBelow1;
        } else if (screenAspectRatio > thumbnailThreshold1 && screenAspectRatio < thumbnailThreshold2) {
            scale = scaleBetween1And2;
        } else if (screenAspectRatio >= thumbnailThreshold2) {
            scale = scaleAbove2;
        } else {
            scale = -1;
        }
        return scale;
    }

    /**
     * Loads the height of a page thumbnail.
     *
     * @param context the application context.
     * @return the height of a page thumbnail.
     */
    public static int getThumbnailHeight(Context context) {
        Point canvasSize = new Point();
        // On failure this only logs and then continues with canvasSize as loadSavedSize left it.
        if (!DisplayUtils.loadSavedSize(context, canvasSize)) {
            Log.w("ResourceUtils", "Failed to obtain canvas dimensions!");
        }
        float scale = getThumbnailScale(context, canvasSize.x, canvasSize.y);
        // The cast truncates toward zero.
        return (int) ((float) canvasSize.y * scale);
    }

    /**
     * Loads the width of a page thumbnail.
     *
     * @param context the application context.
     * @return the width of a page thumbnail.
     */
    public static int getThumbnailWidth(Context context) {
        Point canvasSize = new Point();
        if (!DisplayUtils.loadSavedSize(context, canvasSize)) {
            Log.w("ResourceUtils", "Failed to obtain canvas dimensions!");
        }
        float scale = getThumbnailScale(context, canvasSize.x, canvasSize.y);
        return (int) ((float) canvasSize.x * scale);
    }
}
