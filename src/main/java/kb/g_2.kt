package kb

import ib.d_2
import ib.f_2

/**
 * Base for coroutines with restricted suspension; they always report the empty coroutine context.
 */
abstract class g_2(
    completion: d_2<Any?>?
) : a_2(completion) {
    init {
        // A null completion is allowed. Any other completion's context must be exactly ib.g_2.a.
        require(completion === null || completion.context === ib.g_2.a) {
            "Coroutines with restricted suspension must have EmptyCoroutineContext"
        }
    }

    override val context: f_2
        get() = ib.g_2.a
}
