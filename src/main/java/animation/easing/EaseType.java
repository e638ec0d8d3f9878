package animation.easing;

/**
 * Selects which part of a curve a factory builds.
 */
public enum EaseType {
    /**
     * Easing in (start slow, speed up)
     */
    IN,
    /**
     * Easing out (start fast, slow down)
     */
    OUT,
    /**
     * Easing in and out
     */
    INOUT;
}
