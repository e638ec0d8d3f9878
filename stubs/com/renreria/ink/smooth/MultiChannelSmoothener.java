/*
 * Stand-in for the ink SDK's MultiChannelSmoothener (the maker's renderer, which can't be had):
 * double exponential smoothing (level alpha, trend beta) of the enabled channels of a path whose
 * points have the given number of channels; on finish the trend factor eases to finalBeta.
 */
package com.renreria.ink.smooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MultiChannelSmoothener {

    private static final float DEFAULT_ALPHA = 0.5f;
    private static final float DEFAULT_BETA = 0.3f;
    private static final float DEFAULT_FINAL_BETA = 0.01253f;

    public static class SmoothingResult {
        private final FloatBuffer smoothedPoints;
        private final int size;

        SmoothingResult(FloatBuffer smoothedPoints, int size) {
            this.smoothedPoints = smoothedPoints;
            this.size = size;
        }

        public FloatBuffer getSmoothedPoints() {
            return smoothedPoints;
        }

        public int getSize() {
            return size;
        }
    }

    private final int channelCount;
    private final boolean[] enabled;
    private final float[] alpha;
    private final float[] beta;
    private final float[] finalBeta;
    private final float[] level;
    private final float[] trend;
    private boolean started;
    private FloatBuffer output;

    public MultiChannelSmoothener(int channelCount) {
        this.channelCount = channelCount;
        this.enabled = new boolean[channelCount];
        this.alpha = new float[channelCount];
        this.beta = new float[channelCount];
        this.finalBeta = new float[channelCount];
        this.level = new float[channelCount];
        this.trend = new float[channelCount];
        for (int c = 0; c < channelCount; c++) {
            setDefaultProperties(c);
        }
        this.output = ByteBuffer.allocateDirect(64 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void enableChannel(int channel) {
        enabled[channel] = true;
    }

    public void setChannelProperties(int channel, float alpha, float beta, float finalBeta) {
        this.alpha[channel] = alpha;
        this.beta[channel] = beta;
        this.finalBeta[channel] = finalBeta;
    }

    public void setDefaultProperties(int channel) {
        setChannelProperties(channel, DEFAULT_ALPHA, DEFAULT_BETA, DEFAULT_FINAL_BETA);
    }

    public void reset() {
        started = false;
    }

    /**
     * Smooths size values (whole points) of points; the enabled channels are smoothed, the others
     * copied. The state carries on to the next call until reset().
     */
    public SmoothingResult smooth(FloatBuffer points, int size, boolean finish) {
        if (output.capacity() < size) {
            output = ByteBuffer.allocateDirect(size * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        for (int i = 0; i + channelCount <= size; i += channelCount) {
            for (int c = 0; c < channelCount; c++) {
                float value = points.get(i + c);
                if (!enabled[c]) {
                    output.put(i + c, value);
                    continue;
                }
                if (!started) {
                    level[c] = value;
                    trend[c] = 0f;
                } else {
                    float b = finish ? finalBeta[c] : beta[c];
                    float previous = level[c];
                    level[c] = alpha[c] * value + (1 - alpha[c]) * (level[c] + trend[c]);
                    trend[c] = b * (level[c] - previous) + (1 - b) * trend[c];
                }
                output.put(i + c, level[c]);
            }
            started = true;
        }
        return new SmoothingResult(output, size);
    }
}
