/*
 * Stand-in for the ink SDK's PathBuilder (the maker's renderer, which can't be had). It turns input
 * points into a Catmull-Rom control point path: x, y, then width and alpha when they are
 * configured (PathFormat order). The first and last points are doubled, so a tap gives 4 points and
 * one segment. Width and alpha come from the input value (speed or pressure) through the property
 * configuration: normalized into 0..1, shaped by the function, flipped if asked, then mapped onto
 * min..max.
 */
package com.renreria.ink.path;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class PathBuilder {

    public enum PropertyName {
        Width((byte) 1),
        Alpha((byte) 2);

        private final byte value;

        PropertyName(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum PropertyFunction {
        Power((byte) 0),
        Periodic((byte) 1),
        Sigmoid((byte) 2);

        private final byte value;

        PropertyFunction(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public float apply(float t, float parameter) {
            switch (this) {
                case Periodic:
                    return (float) (0.5 - 0.5 * Math.cos(Math.PI * t * Math.max(1f, parameter)));
                case Sigmoid: {
                    float k = parameter == 0f ? 1f : parameter;
                    double s0 = 1 / (1 + Math.exp(k * 0.5));
                    double s1 = 1 / (1 + Math.exp(-k * 0.5));
                    return (float) ((1 / (1 + Math.exp(-k * (t - 0.5))) - s0) / (s1 - s0));
                }
                default:
                    return (float) Math.pow(t, parameter <= 0f ? 1f : parameter);
            }
        }
    }

    private static final class PropertyConfig {
        float min;
        float max;
        float initial;
        float last;
        PropertyFunction function;
        float parameter;
        boolean flip;
    }

    private final PropertyConfig[] configs = new PropertyConfig[2];
    private float normalizationMin = 0f;
    private float normalizationMax = 1f;
    private float movementThreshold = 0f;

    private FloatBuffer path = allocate(256);
    private int pathSize;
    private int addedSize;
    private FloatBuffer part = allocate(64);
    private int partSize;
    private FloatBuffer preliminary = allocate(64);
    private int preliminarySize;
    private FloatBuffer preliminaryPath = allocate(256);
    private int finishedPreliminarySize;
    private boolean finished = true;
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;

    private static FloatBuffer allocate(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setNormalizationConfig(float min, float max) {
        this.normalizationMin = min;
        this.normalizationMax = max;
    }

    public void setMovementThreshold(float threshold) {
        this.movementThreshold = Float.isNaN(threshold) ? 0f : threshold;
    }

    public void setPropertyConfig(PropertyName name, float min, float max, float initial, float last,
                                  PropertyFunction function, float parameter, boolean flip) {
        PropertyConfig config = new PropertyConfig();
        config.min = min;
        config.max = max;
        config.initial = initial;
        config.last = last;
        config.function = function;
        config.parameter = parameter;
        config.flip = flip;
        configs[name.ordinal()] = config;
    }

    /**
     * The path no longer carries the property.
     */
    public void disablePropertyConfig(PropertyName name) {
        configs[name.ordinal()] = null;
    }

    /**
     * 2 for x and y, plus one for each configured property.
     */
    public int getStride() {
        return 2 + (configs[0] != null ? 1 : 0) + (configs[1] != null ? 1 : 0);
    }

    private float propertyValue(PropertyConfig config, float input, PathUtils.Phase phase) {
        if (phase == PathUtils.Phase.BEGIN && !Float.isNaN(config.initial)) {
            return config.initial;
        }
        if (phase == PathUtils.Phase.END && !Float.isNaN(config.last)) {
            return config.last;
        }
        float range = normalizationMax - normalizationMin;
        float t = range == 0f ? 1f : (input - normalizationMin) / range;
        t = Math.max(0f, Math.min(1f, t));
        t = config.function == null ? t : Math.max(0f, Math.min(1f, config.function.apply(t, config.parameter)));
        if (config.flip) {
            t = 1f - t;
        }
        return config.min + (config.max - config.min) * t;
    }

    /**
     * Adds one input point with its input value; returns the new path part (its size is
     * getPathPartSize()), which the caller hands back, maybe smoothed, with addPathPart.
     */
    protected FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, float input) {
        int stride = getStride();
        part.clear();
        partSize = 0;
        if (phase == PathUtils.Phase.BEGIN) {
            pathSize = 0;
            addedSize = 0;
            finished = false;
        } else if (phase == PathUtils.Phase.MOVE && !Float.isNaN(lastX)
                && Math.hypot(x - lastX, y - lastY) < movementThreshold) {
            return part;
        }
        lastX = x;
        lastY = y;
        float[] point = new float[stride];
        point[0] = x;
        point[1] = y;
        int index = 2;
        for (PropertyConfig config : configs) {
            if (config != null) {
                point[index++] = propertyValue(config, input, phase);
            }
        }
        int copies = phase == PathUtils.Phase.MOVE ? 1 : 2;
        part = ensure(part, stride * copies);
        for (int c = 0; c < copies; c++) {
            part.put(point);
        }
        partSize = stride * copies;
        part.rewind();
        if (phase == PathUtils.Phase.END) {
            finished = true;
        }
        return part;
    }

    private static FloatBuffer ensure(FloatBuffer buffer, int floats) {
        if (buffer.capacity() >= floats) {
            return buffer;
        }
        FloatBuffer bigger = allocate(Math.max(floats, buffer.capacity() * 2));
        buffer.rewind();
        bigger.put(buffer);
        bigger.rewind();
        return bigger;
    }

    /**
     * Appends partSize values of the (maybe smoothed) part to the path.
     */
    public void addPathPart(FloatBuffer source, int partSize) {
        path = ensure(path, pathSize + partSize);
        for (int i = 0; i < partSize; i++) {
            path.put(pathSize + i, source.get(i));
        }
        pathSize += partSize;
        addedSize = partSize;
    }

    /**
     * The path's end as it would be if the stroke ended at the last point: that point once more.
     */
    public FloatBuffer createPreliminaryPath() {
        int stride = getStride();
        preliminary.clear();
        preliminarySize = 0;
        if (pathSize >= stride && !finished) {
            for (int i = 0; i < stride; i++) {
                preliminary.put(i, path.get(pathSize - stride + i));
            }
            preliminarySize = stride;
        }
        return preliminary;
    }

    /**
     * The last three points of the path followed by size values of the given preliminary end.
     */
    public FloatBuffer finishPreliminaryPath(FloatBuffer source, int size) {
        int stride = getStride();
        int keep = Math.min(pathSize, 3 * stride);
        preliminaryPath = ensure(preliminaryPath, keep + size);
        for (int i = 0; i < keep; i++) {
            preliminaryPath.put(i, path.get(pathSize - keep + i));
        }
        for (int i = 0; i < size; i++) {
            preliminaryPath.put(keep + i, source.get(i));
        }
        finishedPreliminarySize = keep + size;
        return preliminaryPath;
    }

    public int getFinishedPreliminaryPathSize() {
        return finishedPreliminarySize;
    }

    public FloatBuffer getPathBuffer() {
        return path;
    }

    public int getPathSize() {
        return pathSize;
    }

    /**
     * Where the last update starts, stepped back so that it begins a whole segment (3 points back).
     */
    public int getPathLastUpdatePosition() {
        return Math.max(0, pathSize - addedSize - 3 * getStride());
    }

    public int getPathPartSize() {
        return partSize;
    }

    public int getPointsCount() {
        return pathSize / getStride();
    }

    public FloatBuffer getPreliminaryPathBuffer() {
        return preliminaryPath;
    }

    public int getPreliminaryPathSize() {
        return preliminarySize;
    }

    public boolean hasFinished() {
        return finished;
    }

    /**
     * A Catmull-Rom path of n points has n - 3 segments.
     */
    public static int calculateSegmentsCount(int size, int stride) {
        return Math.max(0, size / stride - 3);
    }

    /**
     * The bounds of a segment (its 4 control points), grown by half the width (the given width, or
     * the points' own when it is NaN) plus the given extra margin.
     */
    public static void calculateSegmentBounds(FloatBuffer points, int stride, float width, int segment, float margin, RectF out) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        float half = 0f;
        for (int p = segment; p < segment + 4; p++) {
            int i = p * stride;
            if (i + 1 >= points.limit()) {
                break;
            }
            float x = points.get(i);
            float y = points.get(i + 1);
            float w = Float.isNaN(width) ? (stride > 2 ? points.get(i + 2) : 1f) : width;
            half = Math.max(half, w / 2f);
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);
        }
        float grow = half + margin;
        out.set(left - grow, top - grow, right + grow, bottom + grow);
    }
}
