/*
 * Runs a suspend block once, with e as its first argument, on a continuation that carries the
 * given context. As in the restricted variant, state a moves from 0 to 1 to 2, and a third resume
 * throws.
 */
package jb

import ib.d_2
import ib.f_2
import pb.p_2

class c_2(
    val b: d_2<Any?>,
    val c: f_2,
    completion: d_2<Any?>,
    context: f_2,
    val d: p_2<Any?, d_2<Any?>, Any?>,
    val e: Any?
) : kb.c_2(completion, context) {
    // 0: block not started, 1: block suspended, 2: completed
    var a = 0

    override fun invokeSuspend(result: Any?): Any? {
        when (a) {
            0 -> {
                a = 1
                v2.b_2.p(result)
                // The block receives this continuation, so resuming it later returns the resumed
                // result through state 1.
                return d.invoke(e, this)
            }
            1 -> {
                a = 2
                v2.b_2.p(result)
                return result
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
