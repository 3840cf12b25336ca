package j3

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.u_2

/**
 * A suspend lambda of arity two.
 */
abstract class h(completion: h3.d_2<Any?>?) :
    g(completion), FunctionBase<Any?> {
    /**
     * Fixed at 2; arity reads this field.
     */
    @JvmField
    val b: Int = 2

    /**
     * Final, so subclasses cannot report a different arity.
     */
    final override val arity: Int get() = b

    /**
     * Without a completion, the text comes from u_2.a; otherwise the superclass text is used.
     */
    final override fun toString(): String =
        if (completion == null)
            u_2.a(this)
        else
            super.toString()
}
