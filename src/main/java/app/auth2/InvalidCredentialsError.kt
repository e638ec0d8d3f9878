/*
 * Always carries the invalid-credentials string, so it can fill the label.
 */
package app.auth2

import com.renreria.bamboopapertab.R

class InvalidCredentialsError :
    AuthError(R.string.authentication_invalid_credentials_error_message)
