/*
 * Curve families; Interpolators maps each one to its own factory.
 */
package animation.easing;

public enum EaseFunction {
    QUADRATIC,
    CIRCULAR,
    CUBIC,
    EXPONENTIAL,
    SIN;
}
