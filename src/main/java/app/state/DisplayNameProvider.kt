/*
 * Contract for building a display-name string, with a Context supplied to the method.
 */
package app.state

import android.content.Context

interface DisplayNameProvider {
    fun resolveName(context: Context): String
}
