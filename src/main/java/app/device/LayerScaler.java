package app.device;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.renreria.bamboopapertab.R;

import app.ink.ImageItem;
import app.ink.Page;

/**
 * Moves a page's image positions to a layer of another size and converts them from dp to pixels.
 */
public final class LayerScaler {
    /** Will be reinitialised by every scale operation. */
    public final PointF scratch = new PointF();

    public final PointF center;
    public final PointF legacyCenter;
    public final float density;
    public final Point size;

    public LayerScaler(Resources res, int width, int height) {
        this(res, width, height, res.getDisplayMetrics().density);
    }

    public LayerScaler(Resources res, int width, int height, float density) {
        this.density = density;
        size = new Point(width, height);
        // The center is in dp. For example, 1600x2560 at density 2 gives (400, 640).
        center = new PointF(size.x / density * 0.5f, size.y / density * 0.5f);
        legacyCenter = new PointF(
                ResourceUtils.readFloatResource(res, R.fraction.book_exchange_image_layer_legacy_centerX),
                ResourceUtils.readFloatResource(res, R.fraction.book_exchange_image_layer_legacy_centerY));
    }

    /**
     * Adapts image positions to new coordinates within a different layer of another size.
     * The positions are finally scaled by the density.
     *
     * @param oldCenter specifies the point in the old coordinate system, that is mapped to
     *     the center of the new coordinate system, e.g. half of the canvas size in DP for the old canvas.
     *     If {@code null}, a default value is used based on {@link #legacyCenter}.
     * @param zoom the overall scale factor in X/Y direction
     */
    public final void scaleLayer(Page layer, @Nullable PointF oldCenter, float zoom) {
        if (oldCenter == null) {
            oldCenter = legacyCenter;
        }
        // The scratch point is shared, so concurrent calls on one instance would overwrite each
        // other's offset.
        PointF offset = this.scratch;
        offset.set(this.center.x / zoom - oldCenter.x, this.center.y / zoom - oldCenter.y);
        for (ImageItem item : layer.images) {
            // Net shift is center - oldCenter * zoom. For example, center (400, 640), oldCenter
            // (300, 500) and zoom 1 move each image by (100, 140) before scaling by density.
            item.position.x = (item.position.x + offset.x * zoom);
            item.position.y = (item.position.y + offset.y * zoom);
            item.position.set(item.position.x * density, item.position.y * density);
        }
        // The layer holds this same PointF instance, not a copy.
        layer.offset = this.center;
    }
}
