package kb

import ib.d_2
import ib.e_2
import ib.f_2

/**
 * Continuation base that holds its coroutine [context].
 */
abstract class c_2 : a_2 {
    private val _context: f_2?

    constructor(completion: d_2<Any?>?) : this(completion, completion?.context)

    constructor(completion: d_2<Any?>?, context: f_2?) : super(completion) {
        _context = context
    }

    /**
     * This throws if there was no completion and no explicit context.
     */
    override val context: f_2
        get() = _context!!

    @Transient
    private var intercepted: d_2<Any?>? = null

    /**
     * Returns the intercepted continuation.
     *
     * Caches the result of [interceptContinuation][e_2.interceptContinuation]
     * invocation on [e_2] context element and owning continuation.
     */
    fun intercepted(): d_2<Any?> =
        this.intercepted ?:
        (context[e_2.a_2.a]
            ?.interceptContinuation(this)
            ?: this).also { this.intercepted = it }

    override fun releaseIntercepted() {
        val intercepted = intercepted

        // Only a continuation that the interceptor wrapped needs releasing. If it is this, none
        // was installed.
        if (intercepted !== null && intercepted !== this) {
            val interceptor = context[e_2.a_2.a]!!
            interceptor.releaseInterceptedContinuation(intercepted)
        }

        // The cache becomes b_2.a, not null. intercepted() then returns b_2.a and does not ask the
        // interceptor again.
        this.intercepted = b_2.a
    }
}
