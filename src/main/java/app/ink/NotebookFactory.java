/*
 * Picks a display scale for new notebooks and builds a notebook with numbered blank pages. The
 * scale is 0.5 on smartphones and on DeX displays narrower than 600 dp, and 1.0 otherwise.
 */
package app.ink;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.renreria.bamboopapertab.R;

import app.torvelia.TorveLia;
import app.device.DeviceUtils;
import app.ui2.ActivityLifecycleTracker;

import java.util.HashMap;

public abstract class NotebookFactory {
    public static float getScaleForDevice(Context context) {
        boolean z;
        HashMap hashMap = DeviceUtils.propCache;
        ActivityLifecycleTracker activityLifecycleTracker = (ActivityLifecycleTracker) context.getApplicationContext().getSystemService("DeXCompatibilityManager");
        if (activityLifecycleTracker == null || !activityLifecycleTracker.isSemDesktopMode) {
            z = context.getResources().getBoolean(R.bool.is_smartphone);
        } else {
            z = activityLifecycleTracker.isSmartphone;
        }
        boolean z4 = false;
        if (z) {
            return 0.5f;
        }
        if (DeviceUtils.isDexMode(context)) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService("display");
            if (displayManager != null) {
                Display display = displayManager.getDisplay(0);
                Point point = new Point();
                display.getCurrentSizeRange(point, new Point());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getRealMetrics(displayMetrics);
                // The smallest width in pixels divided by density gives dp: 1080 px at density
                // 2.625 is about 411 dp, below 600, so the scale is 0.5; 1600 px at density 2 is
                // 800 dp and gives 1.0.
                z4 = Math.round(((float) point.x) / displayMetrics.density) < 600;
            }
            if (z4) {
                return 0.5f;
            }
        }
        return 1.0f;
    }

    public static Notebook createNotebook(TorveLia torveLia, int i, float f) {
        Notebook notebook = new Notebook();
        notebook.bookId = torveLia.identifier;
        // The width and height fields receive the cover and paper ids of torveLia.
        notebook.width = torveLia.defaultCoverId;
        notebook.height = torveLia.defaultPaperId;
        notebook.title = torveLia.title;
        notebook.scale = f;
        if (i > 0) {
            // Pages are numbered from 1, so i = 3 yields pages 1, 2 and 3; an i of 0 or less
            // leaves the notebook empty with no last viewed page.
            for (int i2 = 0; i2 < i; i2++) {
                Page page = new Page(notebook);
                page.number = i2 + 1;
                notebook.addPage(page);
            }
            notebook.setLastViewedPage((Page) notebook.pages.get(0));
        }
        return notebook;
    }
}
