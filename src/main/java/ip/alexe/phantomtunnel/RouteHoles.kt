/*
 * Computes the whole IPv4 space minus a set of single addresses as CIDR blocks of (address, prefix
 * length). ipv4Excluding sorts the parsed addresses and walks the gaps between them, and cover
 * splits each gap into the largest aligned blocks.
 */
package ip.alexe.phantomtunnel

object RouteHoles {

    private const val ALL = 0xFFFFFFFFL

    private fun format(n: Long): String =
        "${(n shr 24) and 0xffL}.${(n shr 16) and 0xffL}.${(n shr 8) and 0xffL}.${n and 0xffL}"

    private fun cover(lo: Long, hi: Long, out: MutableList<Pair<String, Int>>) {
        var a = lo
        while (a <= hi) {
            // A block starting at a can be no larger than a's alignment, and address 0 allows the
            // full /0.
            var maxSize = if (a == 0L) 32 else a.countTrailingZeroBits().coerceAtMost(32)
            // Shrink the block until it ends within hi. For example, with lo=10 and hi=12 the
            // result is 10/31 and then 12/32.
            while (maxSize > 0 && a + (1L shl maxSize) - 1 > hi) maxSize--
            out.add(Pair(format(a), 32 - maxSize))
            a += 1L shl maxSize
        }
    }

    fun ipv4Excluding(ips: Collection<String>): List<Pair<String, Int>> {
        val nums = ips.mapNotNull { parse(it.trim()) }.toSet().sorted()
        if (nums.isEmpty()) return emptyList()
        val out = ArrayList<Pair<String, Int>>(nums.size * 24)
        var cursor = 0L
        for (h in nums) {
            // Consecutive excluded addresses leave no gap here.
            if (h > cursor) cover(cursor, h - 1, out)
            cursor = h + 1
        }
        if (cursor <= ALL) cover(cursor, ALL, out)
        return out
    }

    /**
     * Returns null for anything not four dot-separated numbers from 0 to 255, so mapNotNull drops
     * it.
     */
    private fun parse(ip: String): Long? {
        val parts = ip.split('.')
        if (parts.size != 4) return null
        var n = 0L
        for (p in parts) {
            val b = p.toIntOrNull() ?: return null
            if (b !in 0..255) return null
            n = (n shl 8) or b.toLong()
        }
        return n
    }
}
