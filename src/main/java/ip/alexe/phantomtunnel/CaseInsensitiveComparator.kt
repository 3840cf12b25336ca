/*
 * Orders strings by their Locale.ROOT lowercase forms, so "Beta" and "beta" compare as zero and
 * case never decides the order.
 */
package ip.alexe.phantomtunnel

import java.util.Comparator
import java.util.Locale

class CaseInsensitiveComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        a.lowercase(Locale.ROOT).compareTo(b.lowercase(Locale.ROOT))
}
