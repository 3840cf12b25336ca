package j3

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.u_2

/**
 * Unlike h, the arity is passed in by each subclass.
 */
abstract class i_2(override val arity: Int, completion: h3.d_2<Any?>?) :
    c_2(completion), FunctionBase<Any?> {
    /**
     * Without a completion, the text comes from u_2.a; otherwise the superclass text is used.
     */
    override fun toString(): String =
        if (completion == null)
            u_2.a(this)
        else
            super.toString()
}
