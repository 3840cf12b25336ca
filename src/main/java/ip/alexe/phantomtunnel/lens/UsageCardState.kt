package ip.alexe.phantomtunnel.lens

// What the usage card shows.
class UsageCardState(
    val kind: Int,
    val period: Int,
    val items: List<UsageItem>,
    val summary: String,
    val empty: String,
    val nowMs: Long,
    val canCopy: Boolean
)
