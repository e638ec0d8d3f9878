/*
 * Empty input always fails, and otherwise the whole string must match the pattern.
 */
package app.password

import java.util.regex.Pattern

class PatternValidator(val pattern: Pattern) {
    fun matches(input: String): Boolean {
        return input.isNotEmpty() && pattern.matcher(input).matches()
    }
}
