/*
 * Fixed to the password-mismatch string, shown when first with a message.
 */
package app.auth2

import com.renreria.bamboopapertab.R

class PasswordMismatchError :
    AuthError(R.string.authentication_password_does_not_match_error_message)
