package app.ink

import com.renreria.ink.path.PathBuilder

/**
 * Shared settings for turning pen input into one stroke property. Each subclass decides how they
 * reach a PathBuilder.
 */
abstract class PathConfig(
    val movementThreshold: Float,
    val lowerX: Float,
    val lowerY: Float,
    val upperX: Float,
    val offsetX: Float,
    val offsetY: Float,
    val smoothing: SmoothingInfo?,
    val shouldFlip: Boolean,
) {
    /**
     * Fixed at construction; smoothing is a val, so this never goes stale.
     */
    val hasSmoothing: Boolean = smoothing != null

    abstract fun applyTo(pathBuilder: PathBuilder, propertyName: PathBuilder.PropertyName, scale: Float)



    class ExtendedPathConfig(
        val scaleX: Float,
        val scaleY: Float,
        val scaleZ: Float,
        val scaleW: Float,
        movementThreshold: Float,
        lowerX: Float,
        lowerY: Float,
        upperX: Float,
        offsetX: Float,
        offsetY: Float,
        smoothing: SmoothingInfo?,
        shouldFlip: Boolean,
        val functionInfos: Map<BrushTool.InputChannel, FunctionInfo>,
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
        // Always throws, so this config can't be applied through the common applyTo path.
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

        class ExtendedBuilder {
            var movementThreshold = 0f
            var lowerX = 0f
            var lowerY = 0f
            // upperX and the offsets default to NaN, so a value left unset reaches the config as
            // NaN. NaN times any scale stays NaN.
            var upperX = Float.NaN
            var offsetX = Float.NaN
            var offsetY = Float.NaN
            var smoothing: SmoothingInfo? = null
            var shouldFlip = false
            var scaleX: Float = 0f
            var scaleY: Float = 0f
            var scaleZ: Float = 0f
            var scaleW: Float = 0f
            var functionInfos: Map<BrushTool.InputChannel, FunctionInfo>? = null
            // Throws IllegalStateException when functionInfos was never assigned; the other fields
            // fall back to their defaults.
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
        val normalizationMin: Float,
        val normalizationMax: Float,
        movementThreshold: Float,
        lowerX: Float,
        lowerY: Float,
        upperX: Float,
        offsetX: Float,
        offsetY: Float,
        smoothing: SmoothingInfo?,
        shouldFlip: Boolean,
        val functionInfo: FunctionInfo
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
         * Ranges and the offset are multiplied by scale. For example, lowerX 2 with scale 1.5
         * gives 3. movementThreshold and the normalization bounds are passed unscaled.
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

        class NormalizedBuilder {
            var movementThreshold = 0f
            var lowerX = 0f
            var lowerY = 0f
            var upperX = Float.NaN
            var offsetX = Float.NaN
            var offsetY = Float.NaN
            var smoothing: SmoothingInfo? = null
            var shouldFlip = false
            var normalizationMin: Float = 0f
            var normalizationMax: Float = 0f
            var propertyFunction: PathBuilder.PropertyFunction? = null
            var functionParameter: Float = 0f
            var flipFlag: Boolean = false
            /**
             * propertyFunction is required; build throws IllegalStateException without it. The
             * resulting FunctionInfo always gets weight 1.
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

    data class FunctionInfo(
        val propertyFunction: PathBuilder.PropertyFunction,
        val functionParameter: Float,
        val shouldFlip: Boolean,
        val weight: Float
    )

    /**
     * finalBeta is the same constant for every instance, so in practice equality depends on alpha
     * and beta.
     */
    class SmoothingInfo(val alpha: Float, val beta: Float) {
        val finalBeta: Float = 0.01253f

        override fun toString(): String {
            return "SmoothingInfo(alpha=$alpha, beta=$beta, finalBeta=$finalBeta)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SmoothingInfo) return false
            if (alpha.compareTo(other.alpha) != 0) return false
            if (beta.compareTo(other.beta) != 0) return false
            if (finalBeta.compareTo(other.finalBeta) != 0) return false
            return true
        }

        /**
         * Mixes the same three fields that equals compares, so equal instances hash alike.
         */
        override fun hashCode(): Int {
            var result = alpha.hashCode()
            result = 31 * result + beta.hashCode()
            return 31 * result + finalBeta.hashCode()
        }
    }
}
