/*
 * Finds Throwable's addSuppressed method by reflection and, when it is present, uses it to attach
 * one exception to another as suppressed. If the lookup found nothing, the call does nothing.
 */
package app.throwable

import app.time.b_2
import app.time.c_2
import java.lang.reflect.Method

open class ThrowableSuppressor {
    /**
     * Its init runs once, on first access, and scans Throwable's public methods.
     */
    object AddSuppressedHolder {
        val addSuppressedMethod: Method?
        private val getSuppressedMethod: Method?

        init {
            val throwableMethods: Array<Method> = Throwable::class.java.methods
            var addSuppressedMethodToSet: Method? = null
            var getSuppressedMethodToSet: Method? = null

            for (method in throwableMethods) {
                val name = method.getName()
                // Keeps the first addSuppressed overload whose only parameter is Throwable.
                if (addSuppressedMethodToSet == null
                    && name == "addSuppressed"
                    && Throwable::class.java == method.getParameterTypes().singleOrNull()
                ) {
                    addSuppressedMethodToSet = method
                }
                if (getSuppressedMethodToSet == null && name == "getSuppressed") {
                    getSuppressedMethodToSet = method
                }
            }

            addSuppressedMethod = addSuppressedMethodToSet
            getSuppressedMethod = getSuppressedMethodToSet
        }
    }

    /**
     * Adds exception to cause's suppressed list. Errors thrown by the reflected call surface
     * wrapped in InvocationTargetException.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable): Unit {
        AddSuppressedHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): c_2 {
        return b_2()
    }
}
