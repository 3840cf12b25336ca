package ip.alexe.phantomtunnel

import kotlin.jvm.internal.Lambda

internal object NetworksMenuMarkLabel :
    Lambda<String>(2),
    (Boolean, String) -> String {
    /**
     * Inactive labels pass through unchanged; active ones gain a "✓ " prefix.
     */
    override fun invoke(active: Boolean, label: String): String =
        if (active) "✓ $label" else label
}
