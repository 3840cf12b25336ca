package j3

/**
 * A continuation bound to a context that caches its intercepted form.
 */
abstract class c_2(
    completion: h3.d_2<Any?>?,
    private val _context: h3.i_2?
) : a_2(completion) {
    /**
     * Takes the context from completion; with a null completion it stays null, and reading context
     * then throws.
     */
    constructor(completion: h3.d_2<Any?>?) : this(completion, completion?.context)

    /**
     * Throws NullPointerException when no context was supplied.
     */
    override val context: h3.i_2
        get() = _context!!

    @Transient
    private var intercepted: h3.d_2<Any?>? = null

    /**
     * Computed once and cached. When the context has no element under h3.e_2.b, the continuation
     * itself is cached.
     */
    public fun intercepted(): h3.d_2<Any?> =
        intercepted
            ?: ((context.e(h3.e_2.b) as h3.f_2?)?.let { E3.g(it as z3.s_2, this) } ?: this)
                .also { intercepted = it }

    public override fun releaseIntercepted() {
        val intercepted = intercepted
        // Nothing is released when nothing was cached or the cached value is this continuation
        // itself.
        if (intercepted != null && intercepted !== this) {
            // The interceptor must still be present in the context
            context.e(h3.e_2.b)!!
            // Throws ClassCastException if the cached value is not an E3.g.
            val dispatched = intercepted as E3.g<*>
            // Wait while the continuation is claimed for reuse
            while (E3.g.p.get(dispatched) === E3.a_2.d) {
            }
            (E3.g.p.get(dispatched) as? z3.g<*>)?.l()
        }
        // The cache is overwritten with b_2.b after every call. If that value is non-null,
        // intercepted() returns it from then on instead of recomputing.
        this.intercepted = b_2.b
    }
}
