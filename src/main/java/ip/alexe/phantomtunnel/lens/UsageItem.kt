package ip.alexe.phantomtunnel.lens

import androidx.compose.ui.graphics.ImageBitmap

// One ranking line of the usage card.
class UsageItem(
    val key: String,
    val label: String,
    val bytesIn: Long,
    val bytesOut: Long,
    val lastSeenMs: Long,
    val icon: ImageBitmap?
) {
    /**
     * Computed on each read, so it always matches both counters.
     */
    val total get() = bytesIn + bytesOut
}
