package ip.alexe.phantomtunnel

/**
 * One snapshot of both Apps and Sites at the same instant.
 */
data class UsageSession(
    val atMs: Long,
    val apps: List<UsageRow>,
    val sites: List<UsageRow>
)
