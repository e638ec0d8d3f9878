/*
 * Maps password strength levels to message and color resources, and NONE uses 0 for both.
 */
package app.password

import com.renreria.bamboopapertab.R

enum class PasswordStrength(val messageResId: Int, val colorResId: Int) {
    NONE(0, 0),
    WEAK(R.string.authentication_password_strength_weak, R.color.renreria_id_password_strength_weak),
    STRONG(R.string.authentication_password_strength_strong, R.color.renreria_id_password_strength_strong);

    companion object {
        /**
         * Four character classes: uppercase, lowercase, digit, and anything else.
         */
        @JvmField
        val characterPatterns = arrayOf<Regex>(
            Regex("[A-Z]"),
            Regex("[a-z]"),
            Regex("[0-9]"),
            Regex("[^A-Za-z0-9]")
        )
    }
}
