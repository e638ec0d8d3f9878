/*
 * Holds the shared state of authentication screens as LiveData: an error list with its first
 * usable message derived from it, one-shot dialog events, an input-validity flag and a loading
 * flag, which the fragment observes.
 */
package app.auth2

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import api.common.ApiError
import auth2.SingleEventLiveData
import com.renreria.bamboopapertab.R
import util.Pair2

abstract class AuthViewModel : ViewModel() {

    val errors = MutableLiveData<List<AuthError?>>()

    /**
     * Recomputed on each errors update, e.g. [null, EmptyFieldError, InvalidCredentialsError]
     * yields the invalid-credentials string, while an empty list yields 0.
     */
    val firstErrorRes: LiveData<Int> = errors.map(ErrorResMapper()::apply)

    val dialogEvent = SingleEventLiveData<Pair2<Int, Int>>()


    val hasValidInput = MutableLiveData<Boolean>(false)
    private val isLoading = MutableLiveData<Boolean>(false)

    open val loading: LiveData<Boolean>
        get() = isLoading

    fun setLoading(loading: Boolean) {
        isLoading.value = loading
    }

    /**
     * NoInternet gets its own title and message; any other API error falls back to one fixed
     * generic pair.
     */
    fun handleError(error: ApiError) {
        if (error == ApiError.NoInternet) {
            dialogEvent.value = Pair2(
                R.string.authentication_common_no_internet_title,
                R.string.authentication_common_no_internet_message
            )
        } else {
            dialogEvent.value = Pair2(R.string.authentication_sign_up_label,
                R.string.authentication_error_generic)
        }
    }


    // Maps the error list to the first non-zero message resource, or 0 if there is none.
    private class ErrorResMapper : Function<List<AuthError?>, Int> {

        override fun apply(errors: List<AuthError?>): Int {
            return errors.firstOrNull { it != null && it.messageRes != 0 }?.messageRes ?: 0
        }
    }
}
