/*
 * Holds one host's inbound and outbound byte counts, last-seen time, and fail and ok counts.
 */
package ip.alexe.phantomtunnel

data class UsageSite(
    val host: String,
    val bytesIn: Long,
    val bytesOut: Long,
    val lastSeenMs: Long,
    val fails: Int = 0,
    val oks: Int = 0,
) {
    /**
     * Example: 300 in plus 200 out gives 500.
     */
    val total: Long get() = bytesIn + bytesOut
}
