package ip.alexe.phantomtunnel.lens

import kotlin.math.PI
import kotlin.math.sin

// Deterministic pseudonym of the same length as the text: every character is
// replaced by a glyph picked by a rolling hash, dots and colons become '·'.
fun cipherOf(text: String): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789\$#@!%&*?~^"
    val sb = StringBuilder(text.length)
    var h = 0x2545F491
    for ((index, c) in text.withIndex()) {
        // Int arithmetic wraps on overflow; mixing in the index and the previous hash means
        // repeated characters usually get different glyphs.
        h = c.code * 12345 + h * 1103515245 + index
        sb.append(
            if (c == '.' || c == ':') '·'
            else alphabet[Math.floorMod(h ushr 7, alphabet.length)]
        )
    }
    return sb.toString()
}

// Number of distinct hues a host can be mapped to.
const val HUES = 5

/**
 * floorMod keeps the hue in 0 until HUES even when the wrapped hash is negative.
 */
fun hueOf(host: String): Int = Math.floorMod(host.hashCode() * 31 + 7, HUES)

// Registry label from a captured host, without subdomains of subdomains
// ("rr4---sn-5uarln7e.googlevideo.com" -> "googlevideo.com"). IP addresses
// (only digits and dots) and hosts containing ':' are kept whole.
fun shortHost(host: String, maxLen: Int = 22): String {
    val h = host.trim().trim('.').lowercase()
    // three-segment eTLDs ("com.au", "co.uk"): without a list of suffixes,
    // a short second-level part under a two-letter top level keeps three labels.
    fun label(s: String) = if (s.length > maxLen) "…" + s.take(maxLen - 1) else s
    if (!h.all { it.isDigit() || it == '.' } && !h.contains(':')) {
        val p = h.split('.')
        val base = if (p.size > 2) {
            // For example, "news.bbc.co.uk" has "co" and "uk", so it keeps "bbc.co.uk", while
            // hosts ending in "com" keep two labels.
            val threeDeep = p[p.size - 2].length <= 3 && p.last().length == 2
            if (threeDeep) p.takeLast(3).joinToString(".") else p.takeLast(2).joinToString(".")
        } else h
        return label(base)
    }
    return label(h)
}

// Glow strength of the lens: pulses while the tunnel is up or coming up,
// stays flat otherwise.
fun lensGlow(state: VpnVisualState, phase: Float): Float = when (state) {
    VpnVisualState.CONNECTED -> 0.88f + 0.12f * wave(phase, 4.2f)
    VpnVisualState.CONNECTING -> 0.55f + 0.30f * wave(phase, 1.8f)
    VpnVisualState.RECONNECTING -> 0.55f + 0.25f * wave(phase, 1.4f)
    VpnVisualState.DISCONNECTED, VpnVisualState.ERROR -> 0.5f
}

private fun wave(phase: Float, periodSec: Float): Float {
    // One full cycle every periodSec of phase, and the result stays within 0 to 1.
    val t = phase * 2f * PI.toFloat() / periodSec
    return (sin(t) + 1f) / 2f
}
