/*
 * Runs a two-argument suspend block once, with d as its first argument, on a restricted-suspension
 * continuation. State a moves from 0 to 1 to 2, so the block starts once and a later resume
 * returns its result.
 */
package jb

import ib.d_2
import kb.g_2
import pb.p_2

class b_2(
    val b: d_2<Any?>,
    completion: d_2<Any?>,
    val c: p_2<Any?, d_2<Any?>, Any?>,
    val d: Any?
) : g_2(completion) {
    // 0: block not started, 1: block suspended, 2: completed
    var a = 0

    override fun invokeSuspend(result: Any?): Any? {
        when (a) {
            0 -> {
                a = 1
                v2.b_2.p(result)
                // Whatever c returns goes straight back to the caller; if the block suspends, the
                // next resume enters state 1.
                return c.invoke(d, this)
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
