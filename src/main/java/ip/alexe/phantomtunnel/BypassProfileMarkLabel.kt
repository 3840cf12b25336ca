/*
 * Returns the label prefixed with a check mark and a space when active, and unchanged otherwise.
 */
package ip.alexe.phantomtunnel

internal object BypassProfileMarkLabel :
    (Boolean, String) -> String {
    override fun invoke(active: Boolean, label: String): String = if (active) "✓ $label" else label
}
