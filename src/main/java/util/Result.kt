package util

import java.io.Serializable

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
class Result<out T>(
    value: Serializable?
) : Serializable {
    /**
     * Holds the success value itself or a Failure wrapper, which is how toString and
     * exceptionOrNull tell the two apart.
     */
    @JvmField
    val value: Any? = value

    /**
     * Returns `true` if [other] object is [Result] with an equal [value].
     */
    public override fun equals(other: Any?): Boolean = other is Result<*> && value == other.value

    /**
     * Returns hash code for this instance, depending on whether it represents success or failure.
     */
    public override fun hashCode(): Int = value.hashCode()

    /**
     * Returns a string `Success(v)` if this instance represents success
     * where `v` is a string representation of the value or a string `Failure(x)` if
     * it is failure where `x` is a string representation of the exception.
     */
    public override fun toString(): String =
        if (value is Failure) value.toString() // "Failure($exception)"
        else "Success($value)"

    /**
     * Works on the raw value, so any non-Failure, including null, gives null.
     */
    companion object {
        /**
         * Returns the exception wrapped by [value] if it is a [Failure], or `null` otherwise.
         */
        @JvmStatic
        fun exceptionOrNull(value: Any?): Throwable? = (value as? Failure)?.exception
    }

    /**
     * Two failures are equal only when their exceptions are equal.
     */
    internal class Failure(
        @JvmField val exception: Throwable
    ) : Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
