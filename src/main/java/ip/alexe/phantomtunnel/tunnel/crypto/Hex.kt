/*
 * Converts hex text to bytes, two characters per byte, and bytes back to lowercase hex.
 */
package ip.alexe.phantomtunnel.tunnel.crypto

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "hex string must have even length, got $length" }
    return ByteArray(length / 2) { i ->
        ((Character.digit(this[2 * i], 16) shl 4) + Character.digit(this[2 * i + 1], 16)).toByte()
    }
}

fun ByteArray.toHex(): String = buildString(size * 2) {
    // Negative bytes print unsigned: -1 gives ff.
    for (x in this@toHex) append("%02x".format(x))
}
