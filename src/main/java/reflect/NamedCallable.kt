/*
 * Pairs a name with a parameterless call that produces a value of type R.
 */
package reflect

internal interface NamedCallable<out R> {

    val name: String

    fun call(): R
}
