/*
 * Holds the immutable settings that configure a PathBuilder property, created through mutable
 * builders whose fields carry the defaults. A caller fills a NormalizedBuilder or ExtendedBuilder
 * and calls build, which checks the one required field. The resulting config's applyTo pushes the
 * normalization range, the movement threshold and the scaled property bounds into a PathBuilder.
 * FunctionInfo bundles a property function with its parameter, flip flag and weight. SmoothingInfo
 * holds optional smoothing factors, and its presence sets hasSmoothing.
 */
package app.ink

import com.renreria.ink.path.PathBuilder

abstract class PathConfig(
    @JvmField val movementThreshold: Float,
    @JvmField val lowerX: Float,
    @JvmField val lowerY: Float,
    @JvmField val upperX: Float,
    @JvmField val offsetX: Float,
    @JvmField val offsetY: Float,
    @JvmField val smoothing: SmoothingInfo?,
    @JvmField val shouldFlip: Boolean,
) {
    /**
     * Fixed at construction from the smoothing argument, and true exactly when a SmoothingInfo was
     * given.
     */
    @JvmField val hasSmoothing: Boolean = smoothing != null

    /**
     * Implementations receive the property to configure and a factor that scales the stored bounds
     * and offset before they reach the builder.
     */
    abstract fun applyTo(pathBuilder: PathBuilder, propertyName: PathBuilder.PropertyName, scale: Float)

    /**
     * The settings that both builders take, with their defaults.
     */
    open class Builder {
        @JvmField var movementThreshold = 0f
        @JvmField var lowerX = 0f
        @JvmField var lowerY = 0f
        // An unset upperX and unset offsets stay NaN rather than zero, and NaN survives scaling,
        // so a NormalizedPathConfig passes a NaN upper bound and offset to the builder unless they
        // are set.
        @JvmField var upperX = Float.NaN
        @JvmField var offsetX = Float.NaN
        @JvmField var offsetY = Float.NaN
        @JvmField var smoothing: SmoothingInfo? = null
        @JvmField var shouldFlip = false
    }

    /**
     * Carries four scale factors and a function for each input channel on top of the shared
     * settings.
     */
    class ExtendedPathConfig(
        @JvmField val scaleX: Float,
        @JvmField val scaleY: Float,
        @JvmField val scaleZ: Float,
        @JvmField val scaleW: Float,
        movementThreshold: Float,
        lowerX: Float,
        lowerY: Float,
        upperX: Float,
        offsetX: Float,
        offsetY: Float,
        smoothing: SmoothingInfo?,
        shouldFlip: Boolean,
        @JvmField val functionInfos: Map<BrushTool.InputChannel, FunctionInfo>,
    ) : PathConfig(
        movementThreshold,
        lowerX,
        lowerY,
        upperX,
        offsetX,
        offsetY,
        smoothing,
        shouldFlip
    ) {
        /**
         * Every call throws, leaving the PathBuilder untouched.
         */
        override fun applyTo(pathBuilder: PathBuilder, propertyName: PathBuilder.PropertyName, scale: Float) {
            throw UnsupportedOperationException(
                "ExtendedPathBuilder" +
                        "Works only with "
            )
        }

        // Always fails with a NullPointerException before any instance is created.
        constructor() : this(
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            null,
            false,
            throw NullPointerException()
        )

        class ExtendedBuilder : Builder() {
            @JvmField var scaleX: Float = 0f
            @JvmField var scaleY: Float = 0f
            @JvmField var scaleZ: Float = 0f
            @JvmField var scaleW: Float = 0f
            @JvmField var functionInfos: Map<BrushTool.InputChannel, FunctionInfo>? = null
            // Copies the current field values. functionInfos has no default, so building before it
            // is set throws IllegalStateException, while every other field falls back to its
            // declared default.
            fun build(): ExtendedPathConfig {
                return ExtendedPathConfig(
                    scaleX,
                    scaleY,
                    scaleZ,
                    scaleW,
                    movementThreshold,
                    lowerX,
                    lowerY,
                    upperX,
                    offsetX,
                    offsetY,
                    smoothing,
                    shouldFlip,
                    functionInfos ?: throw IllegalStateException("Parameter 'functionInfos' not set!")
                )
            }
        }
    }

    class NormalizedPathConfig(
        @JvmField val normalizationMin: Float,
        @JvmField val normalizationMax: Float,
        movementThreshold: Float,
        lowerX: Float,
        lowerY: Float,
        upperX: Float,
        offsetX: Float,
        offsetY: Float,
        smoothing: SmoothingInfo?,
        shouldFlip: Boolean,
        @JvmField val functionInfo: FunctionInfo
    ) :
        PathConfig(
            movementThreshold,
            lowerX,
            lowerY,
            upperX,
            offsetX,
            offsetY,
            smoothing,
            shouldFlip
        ) {
        /**
         * Sets normalization and the threshold first, then the property. lowerX, lowerY, upperX
         * and offsetX are multiplied by scale; for example, lowerX 2 with scale 1.5 becomes 3.
         * offsetY, smoothing and the config-level shouldFlip are not passed here, and the flip
         * sent is functionInfo.shouldFlip.
         */
        override fun applyTo(pathBuilder: PathBuilder, propertyName: PathBuilder.PropertyName, scale: Float) {
            pathBuilder.setNormalizationConfig(normalizationMin, normalizationMax)
            pathBuilder.setMovementThreshold(movementThreshold)
            pathBuilder.setPropertyConfig(
                propertyName,
                (lowerX * scale),
                (lowerY * scale),
                (upperX * scale),
                (offsetX * scale),
                functionInfo.propertyFunction,
                functionInfo.functionParameter,
                functionInfo.shouldFlip
            )
        }

        class NormalizedBuilder : Builder() {
            @JvmField var normalizationMin: Float = 0f
            @JvmField var normalizationMax: Float = 0f
            @JvmField var propertyFunction: PathBuilder.PropertyFunction? = null
            @JvmField var functionParameter: Float = 0f
            /**
             * Becomes FunctionInfo.shouldFlip, separate from the inherited shouldFlip field.
             */
            @JvmField var flipFlag: Boolean = false
            /**
             * Throws IllegalStateException when propertyFunction was never set, and the resulting
             * FunctionInfo always gets weight 1.
             */
            fun build(): NormalizedPathConfig {
                return NormalizedPathConfig(
                    normalizationMin,
                    normalizationMax,
                    movementThreshold,
                    lowerX,
                    lowerY,
                    upperX,
                    offsetX,
                    offsetY,
                    smoothing,
                    shouldFlip,
                    FunctionInfo(
                        propertyFunction ?: throw IllegalStateException("Parameter 'propertyFunction' not set!"),
                        functionParameter,
                        flipFlag, 1f
                    )
                )
            }
        }
    }

    /**
     * As a data class, two instances are equal when all four fields are equal.
     */
    data class FunctionInfo(
        @JvmField val propertyFunction: PathBuilder.PropertyFunction,
        @JvmField val functionParameter: Float,
        @JvmField val shouldFlip: Boolean,
        @JvmField val weight: Float
    )

    class SmoothingInfo(@JvmField val alpha: Float, @JvmField val beta: Float) {
        /**
         * The same constant is on every instance, so equality and hashing in effect depend only on
         * alpha and beta.
         */
        @JvmField val finalBeta: Float = 0.01253f

        override fun toString(): String {
            return "SmoothingInfo(alpha=$alpha, beta=$beta, finalBeta=$finalBeta)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SmoothingInfo) return false
            // Float.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, unlike
            // ==.
            if (alpha.compareTo(other.alpha) != 0) return false
            if (beta.compareTo(other.beta) != 0) return false
            if (finalBeta.compareTo(other.finalBeta) != 0) return false
            return true
        }

        /**
         * Float.hashCode uses the same bit pattern that compareTo distinguishes, so equal
         * instances always hash alike.
         */
        override fun hashCode(): Int {
            var result = alpha.hashCode()
            result = 31 * result + beta.hashCode()
            return 31 * result + finalBeta.hashCode()
        }
    }
}
