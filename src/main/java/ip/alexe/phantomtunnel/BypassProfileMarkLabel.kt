package ip.alexe.phantomtunnel

import kotlin.jvm.internal.Lambda

internal object BypassProfileMarkLabel :
    Lambda<String>(2),
    (Boolean, String) -> String {
    /**
     * Active entries get a check prefix: (true, "Home") gives "✓ Home".
     */
    override fun invoke(active: Boolean, label: String): String = if (active) "✓ $label" else label
}
