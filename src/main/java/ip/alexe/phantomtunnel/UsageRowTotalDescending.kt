/*
 * Swaps arguments for descending order; equal totals return 0, left for a tie-breaker.
 */
package ip.alexe.phantomtunnel

// Heaviest first (total traffic).
object UsageRowTotalDescending : java.util.Comparator<UsageRow> {
    override fun compare(a: UsageRow, b: UsageRow): Int = compareValues(b.total, a.total)
}
