package ip.alexe.phantomtunnel

// The given order first; ties go to the most recently seen row.
class UsageLastSeenDescending(private val thenBy: java.util.Comparator<UsageRow>) : java.util.Comparator<UsageRow> {
    override fun compare(a: UsageRow, b: UsageRow): Int {
        val by = thenBy.compare(a, b)
        // Only when thenBy ties, the newer lastSeenMs sorts first.
        return if (by != 0) by else compareValues(b.lastSeenMs, a.lastSeenMs)
    }
}
