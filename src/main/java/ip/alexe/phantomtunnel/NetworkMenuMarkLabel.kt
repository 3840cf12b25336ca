package ip.alexe.phantomtunnel

import kotlin.jvm.internal.Lambda

internal object NetworkMenuMarkLabel :
    Lambda<String>(2),
    (Boolean, String) -> String {
    /**
     * Marks the active network: (true, "Wi-Fi") yields "✓ Wi-Fi".
     */
    override fun invoke(active: Boolean, label: String): String = if (active) "✓ $label" else label
}
