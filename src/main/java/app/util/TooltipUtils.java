package app.util;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Point helpers for touch positions on transformed views, and the hue colours of the sliders.
 */
public final class TooltipUtils {
    /**
     * The colours of the hue range, red through yellow, green, cyan, blue and magenta back to red.
     */
    public static final int[] hueColors = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private TooltipUtils() {
    }

    /**
     * Maps the point in place through the matrix (for example a view's transformation).
     */
    public static void mapPoint(PointF point, Matrix matrix) {
        float[] xy = {point.x, point.y};
        matrix.mapPoints(xy);
        point.set(xy[0], xy[1]);
    }

    /**
     * The distance between the two points.
     */
    public static float distance(PointF first, PointF second) {
        return (float) Math.hypot(first.x - second.x, first.y - second.y);
    }
}
