/*
 * Context-holding continuation with a fixed arity; with no completion, toString delegates to
 * u_2.a.
 */
package kb

import ib.d_2
import qb.f_2
import qb.u_2

abstract class i_2(override val arity: Int, completion: d_2<Any?>?) : c_2(completion), f_2<Any?> {
    override fun toString(): String =
        if (completion == null) u_2.a(this) else super.toString()
}
