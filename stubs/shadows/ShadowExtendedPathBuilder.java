/*
 * Stands in for the native path builder behind the ink SDK's ExtendedPathBuilder (the maker's
 * renderer, which can't be had), as a Robolectric shadow. It hands the points to a Java
 * PressurePathBuilder (the path stand-in) and sets each point's width and alpha from the input
 * channels configured for them: velocity (pixels per second), pressure and tilt (the angle from
 * upright), each normalized over its range, shaped by its function, flipped if asked and mapped
 * onto its min..max; several channels of one property are averaged. The builder's buffers are
 * handed back to the Java object through its setters, as the native side does.
 */
package shadows;

import com.renreria.ink.NativeHandles;
import com.renreria.ink.path.ExtendedPathBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

@Implements(value = ExtendedPathBuilder.class, isInAndroidSdk = false)
public class ShadowExtendedPathBuilder {

    private static final float HALF_PI = (float) (Math.PI / 2);

    @RealObject
    private ExtendedPathBuilder real;

    private final PressurePathBuilder builder = new PressurePathBuilder();
    /** Per property (Width, Alpha): channel type -> {function, min, max, inverse}. */
    @SuppressWarnings("unchecked")
    private final Map<Byte, float[]>[] channels = new Map[] {new LinkedHashMap<>(), new LinkedHashMap<>()};
    /** Channel type -> {range start, range end}. */
    private final Map<Byte, float[]> ranges = new LinkedHashMap<>();
    private float lastX;
    private float lastY;
    private double lastTime;
    private float velocity;
    private ByteBuffer pathBytes;
    private ByteBuffer partBytes;
    private ByteBuffer preliminaryBytes;
    private ByteBuffer preliminaryPartBytes;

    @Implementation
    protected long nativeInitialize(float density) {
        builder.setNormalizationConfig(0f, 1f);
        return NativeHandles.register(this);
    }

    @Implementation
    protected void nativeFinalize(long builderHandle) {
        NativeHandles.release(builderHandle);
    }

    @Implementation
    protected void nativeSetChannelConfig(long builderHandle, byte propertyName, byte channelType, byte channelFunction,
                                          float min, float max, boolean inverse) {
        for (PathBuilder.PropertyName name : PathBuilder.PropertyName.values()) {
            if (name.getValue() == propertyName) {
                channels[name.ordinal()].put(channelType, new float[] {channelFunction, min, max, inverse ? 1f : 0f});
                // the point carries the property; its value is set in nativeAddPoint
                builder.setPropertyConfig(name, 0f, 1f, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1f, false);
            }
        }
    }

    @Implementation
    protected void nativeSetChannelRange(long builderHandle, byte channelType, float rangeStart, float rangeEnd) {
        ranges.put(channelType, new float[] {rangeStart, rangeEnd});
    }

    @Implementation
    protected void nativeSetMovementThreshold(long builderHandle, float threshold) {
        builder.setMovementThreshold(threshold);
    }

    @Implementation
    protected void nativeAddPoint(long builderHandle, byte phase, float x, float y, double timestamp, float pressure,
                                  float azimuth, float altitude) {
        PathUtils.Phase inputPhase = PathUtils.Phase.MOVE;
        for (PathUtils.Phase p : PathUtils.Phase.values()) {
            if (p.getValue() == phase) {
                inputPhase = p;
            }
        }
        if (inputPhase == PathUtils.Phase.BEGIN) {
            velocity = 0f;
        } else if (timestamp > lastTime) {
            velocity = (float) (Math.hypot(x - lastX, y - lastY) / (timestamp - lastTime));
        }
        lastX = x;
        lastY = y;
        lastTime = timestamp;
        float[] inputs = {velocity, pressure, HALF_PI - altitude};

        FloatBuffer part = builder.addPoint(inputPhase, x, y, pressure);
        int size = builder.getPathPartSize();
        int stride = builder.getStride();
        for (int point = 0; point + stride <= size; point += stride) {
            int index = point + 2;
            for (PathBuilder.PropertyName name : PathBuilder.PropertyName.values()) {
                if (!channels[name.ordinal()].isEmpty()) {
                    part.put(index++, propertyValue(channels[name.ordinal()], inputs));
                }
            }
        }
        partBytes = publish(partBytes, part, size, real::setPathPartBuffer);
    }

    private float propertyValue(Map<Byte, float[]> configs, float[] inputs) {
        float sum = 0f;
        for (Map.Entry<Byte, float[]> entry : configs.entrySet()) {
            byte type = entry.getKey();
            float[] config = entry.getValue();
            float[] range = ranges.containsKey(type) ? ranges.get(type)
                    : (type == ExtendedPathBuilder.ChannelType.Tilt.getValue() ? new float[] {0f, HALF_PI} : new float[] {0f, 1f});
            float input = type >= 1 && type <= 3 ? inputs[type - 1] : 0f;
            float t = range[1] == range[0] ? 1f : (input - range[0]) / (range[1] - range[0]);
            t = Math.max(0f, Math.min(1f, t));
            for (PathBuilder.PropertyFunction function : PathBuilder.PropertyFunction.values()) {
                if (function.getValue() == (byte) config[0]) {
                    t = Math.max(0f, Math.min(1f, function.apply(t, 1f)));
                }
            }
            if (config[3] != 0f) {
                t = 1f - t;
            }
            sum += config[1] + (config[2] - config[1]) * t;
        }
        return sum / configs.size();
    }

    /** Copies size values of source into a direct buffer (the old one when it is big enough) and hands it on. */
    private static ByteBuffer publish(ByteBuffer bytes, FloatBuffer source, int size, Consumer<ByteBuffer> setter) {
        if (bytes == null || bytes.capacity() < size * 4) {
            bytes = ByteBuffer.allocateDirect(Math.max(256, size * 8)).order(ByteOrder.nativeOrder());
        }
        for (int i = 0; i < size; i++) {
            bytes.putFloat(i * 4, source.get(i));
        }
        setter.accept(bytes);
        return bytes;
    }

    @Implementation
    protected void nativeAddPathPart(long builderHandle, FloatBuffer pathSourceBuffer, int partSize) {
        builder.addPathPart(pathSourceBuffer, partSize);
        pathBytes = publish(pathBytes, builder.getPathBuffer(), builder.getPathSize(), real::setPathBuffer);
    }

    @Implementation
    protected void nativeGetPreliminaryPathPart(long builderHandle) {
        FloatBuffer preliminary = builder.createPreliminaryPath();
        preliminaryPartBytes = publish(preliminaryPartBytes, preliminary, builder.getPreliminaryPathSize(),
                real::setPreliminaryPathPartBuffer);
    }

    @Implementation
    protected void nativeGetPreliminaryPath(long builderHandle, FloatBuffer dstBuffer, int pathSize) {
        FloatBuffer finished = builder.finishPreliminaryPath(dstBuffer, pathSize);
        preliminaryBytes = publish(preliminaryBytes, finished, builder.getFinishedPreliminaryPathSize(),
                real::setPreliminaryPathBuffer);
    }

    @Implementation
    protected int nativeCalculateStride(long builderHandle) {
        return builder.getStride();
    }

    @Implementation
    protected boolean nativeHasFinished(long builderHandle) {
        return builder.hasFinished();
    }

    /** From where the last update must be drawn again: a whole segment back, as the Java builder says. */
    @Implementation
    protected int nativeGetNewPointsSize(long builderHandle) {
        return builder.getPathSize() - builder.getPathLastUpdatePosition();
    }

    @Implementation
    protected int nativeGetPathPartSize(long builderHandle) {
        return builder.getPathPartSize();
    }

    @Implementation
    protected int nativeGetPathSize(long builderHandle) {
        return builder.getPathSize();
    }

    @Implementation
    protected int nativeGetPreliminaryPathSize(long builderHandle) {
        return builder.getFinishedPreliminaryPathSize();
    }

    @Implementation
    protected int nativeGetPreliminaryPathPartSize(long builderHandle) {
        return builder.getPreliminaryPathSize();
    }
}
