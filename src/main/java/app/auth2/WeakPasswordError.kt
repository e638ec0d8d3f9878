package app.auth2

import com.renreria.bamboopapertab.R

/**
 * Only the no-argument form carries a message for the error view.
 */
class WeakPasswordError : AuthError {
    constructor() : super(R.string.authentication_weak_password_error_message)
    // The given value is ignored; this form carries no message.
    constructor(messageRes: Int) : super(0)
}
