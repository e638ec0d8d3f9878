package app.auth2

import com.google.android.material.textfield.TextInputLayout

/**
 * Marks the fields of the account forms: the message itself goes to the form's error view, so a
 * field only shows its error state.
 */
object FieldErrors {

    /** Lets the field show an error state. */
    @JvmStatic
    fun enable(layout: TextInputLayout) {
        layout.isErrorEnabled = true
    }

    /** Shows or clears the field's error state; a field whose errors are disabled stays plain. */
    @JvmStatic
    fun show(layout: TextInputLayout, hasError: Boolean) {
        if (layout.isErrorEnabled) {
            layout.error = if (hasError) " " else null
        }
    }
}
