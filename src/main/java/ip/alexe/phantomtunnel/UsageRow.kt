package ip.alexe.phantomtunnel

/**
 * Accumulated usage row for one key (a hostname, or an app package).
 */
data class UsageRow(
    val key: String,
    val label: String,
    val packageName: String? = null,
    val bytesIn: Long,
    val bytesOut: Long,
    val lastSeenMs: Long
) {
    /**
     * This sum is the second sort key when rows share the same time.
     */
    val total: Long get() = bytesIn + bytesOut
}
