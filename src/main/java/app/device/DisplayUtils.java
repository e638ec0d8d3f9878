package app.device;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Page;
import app.storage.DataPersistence;
import settings.PreferenceSettings;

/**
 * Keeps the saved canvas size and density in preferences in step with the current display, and
 * drops pending notebooks when they go out of date.
 */
public final class DisplayUtils {
    /**
     * Sync canvas settings with actual device canvas. Returns true when the saved canvas size
     * or density was out of date and has been saved again.
     */
    public static boolean syncCanvas(Context context, Window window) {
        // With a display cutout or in DeX mode, compare the current canvas size with the saved one.
        boolean hasCutout = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            hasCutout = insets != null && cutout != null;
        }

        // The size is compared only when a cutout is present or DeX mode is on. Otherwise only a
        // density change can trigger a resave.
        boolean cutoutChangeable = hasCutout || DeviceUtils.isDexMode(context);
        boolean sizeChanged = false;
        if (cutoutChangeable) {
            PreferenceSettings prefs = (PreferenceSettings) context.getSystemService("IPrefsManager");
            Point newSize = DisplayUtils.getCanvasSize(context, window);
            Point oldSize = new Point();
            prefs.loadCanvasSize(oldSize);
            // A difference in either dimension counts as a change.
            sizeChanged = !(oldSize.x == newSize.x && oldSize.y == newSize.y);
        }

        if (sizeChanged || checkDensityChanged(context)) {
            // The new size and density are saved before the pending notebooks are dropped, so the
            // next call compares against the new values.
            saveCanvasSize(context, window);
            DataPersistence persistence = (DataPersistence)context.getSystemService("dataPersistenceManager");
            NotebookList pendingList0 = persistence.getPendingBook();
            if (pendingList0 != null) {
                // Reset pending notebooks and their pages, then remove them from persistence
                for (Notebook book : pendingList0.notebooks) {
                    // Each pending book and its pages get their image caches marked as not
                    // generated before the book is removed from persistence.
                    book.imageCacheGenerated = false;
                    for (Page page : book.pages) {
                        page.imageCacheGenerated = false;
                    }
                    persistence.deleteBooks(java.util.Collections.singletonList(book), false, false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts from the display size, corrects the width in DeX mode, then subtracts the cutout's
     * safe insets.
     */
    public static Point getCanvasSize(Context context, Window window) {
        WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        ResourceUtils.updateDisplaySize(context, size, true);

        if (DeviceUtils.isDexMode(context)) {
            // In DeX mode, when the height matches the largest size range, take the width
            // from the smallest size range
            Point smallestSize = new Point();
            Point largestSize = new Point();
            //noinspection deprecation
            display.getCurrentSizeRange(smallestSize, largestSize);
            // Example: smallest range (1000,1500), largest (1700,2000), size.y 2000 gives size.x
            // 1500. Any other height leaves the width unchanged.
            if (size.y == Math.max(largestSize.x, largestSize.y)) {
                size.x = Math.max(smallestSize.x, smallestSize.y);
            }
        }

        // If a display cutout exists, subtract its safe insets from the canvas area.
        if (Build.VERSION.SDK_INT >= 28 && window != null) {
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;

            boolean isLandscape = context.getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (insets != null && cutout != null) {
                int cutoutWidth =
                        cutout.getSafeInsetLeft() + cutout.getSafeInsetRight();
                int cutoutHeight =
                        cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();

                // In landscape, top plus bottom insets come off the width and left plus right come
                // off the height. Example: landscape 2340x1080 with an 80 top inset gives
                // 2260x1080. In portrait, 1080x2340 gives 1080x2260.
                if (isLandscape) {
                    size.x -= cutoutHeight;
                    size.y -= cutoutWidth;
                } else {
                    size.x -= cutoutWidth;
                    size.y -= cutoutHeight;
                }
            }
        }
        return size;
    }

    /**
     * Returns what the preferences manager reports for the load. outSize is filled by it.
     */
    public static boolean loadSavedSize(Context context, Point outSize) {
        PreferenceSettings prefs =
                (PreferenceSettings)context.getSystemService("IPrefsManager");
        return prefs.loadCanvasSize(outSize);
    }


    // Returns true if the display density differs from the saved canvas density.
    public static boolean checkDensityChanged(Context context) {
        PreferenceSettings prefs =
                (PreferenceSettings) context.getSystemService("IPrefsManager");
        float savedDensity = prefs.getCanvasDensity();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection ConstantConditions, deprecation
        wm.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        // -1 means there was no density saved
        if (savedDensity == -1) {
            // On the first call the current density is stored and used as the saved one. Density
            // alone therefore never reports a change that first time.
            prefs.prefs().edit().putFloat("canvasDensity", density).apply();
            savedDensity = density;
        }

        // Exact float comparison. Any density difference, however small, counts.
        return savedDensity != density;
    }

    // Saves the current canvas size and density, keeping the old size as the previous one
    // when it differs.
    public static void saveCanvasSize(Context context, Window window) {
        Point size;
        size = getCanvasSize(context, window);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        wm.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        PreferenceSettings prefs = (PreferenceSettings) context.getSystemService("IPrefsManager");
        // Density is written in its own edit before the size. The two are not applied as one unit.
        prefs.prefs().edit().putFloat("canvasDensity", density).apply();

        int newWidth = size.x;
        int newHeight = size.y;

        // Save previous size before overwriting
        Point savedSize = new Point();
        // The previous size is recorded only when a size was already saved, neither new dimension
        // is -1, and the size really changed. An unchanged size keeps the older previous size.
        if (prefs.loadCanvasSize(savedSize) && newWidth != -1 && newHeight != -1) {
            // saved width, height is not same as new width, height
            if (!(savedSize.x == newWidth && savedSize.y == newHeight)) {
                prefs.prefs()
                        .edit()
                        .putInt("previousCanvasWidth", savedSize.x)
                        .putInt("previousCanvasHeight", savedSize.y)
                        .apply();
            }
        }
        // The current size is always written, even when it equals the saved one.
        prefs.prefs()
                .edit()
                .putInt("canvasWidth", newWidth)
                .putInt("canvasHeight", newHeight)
                .apply();
    }
}
