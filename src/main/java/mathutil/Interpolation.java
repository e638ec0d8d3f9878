package mathutil;

/**
 * Linear interpolation between two values.
 */
public final class Interpolation {
    private Interpolation() {
    }

    /**
     * (end - start) * fraction + base; with base equal to start this goes from start at fraction 0
     * to end at fraction 1.
     */
    public static float lerp(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
