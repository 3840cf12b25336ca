package ip.alexe.phantomtunnel.lens

import java.util.Collections

/**
 * Turns cumulative per-destination byte counters into packet labels.
 *
 * Deltas, never totals: the first sample of a counting window only primes the
 * counters, and later samples queue a label for each host that moved.
 */
class TrafficFeed(
    private val perTick: Int = 3,
    // Longest a label queue may grow; the oldest labels are dropped beyond it.
    private val maxQueue: Int = 6,
    private val maxLabel: Int = 22,
    // Hosts never turned into labels; by default the split-DNS stub.
    private val ignore: Set<String> = Collections.singleton(SPLIT_DNS_STUB),
) {
    /** One sample of one host's cumulative byte counters; the deltas are taken here. */
    class Seen(val host: String, val bytesIn: Long, val bytesOut: Long)

    /**
     * Latest cumulative counters per host, as [in, out]; replaced on every sample.
     */
    private val last = HashMap<String, LongArray>()
    private var primed = false

    private val outQ = ArrayDeque<String>()
    private val inQ = ArrayDeque<String>()

    /** The most recent labels, newest first, at most four. */
    val recentOut = ArrayDeque<String>()
    val recentIn = ArrayDeque<String>()

    /** Counters of the direct leg, kept apart from the tunnelled ones. */
    private val lastDirect = HashMap<String, Long>()
    private var directPrimed = false
    private val directQ = ArrayDeque<String>()
    val recentDirect = ArrayDeque<String>()

    /**
     * Diff, and clamp a reset (a counter that went back is taken as the new
     * number rather than as a negative flow).
     */
    private fun delta(previous: Long?, now: Long): Long = when {
        previous == null -> now
        now >= previous -> now - previous
        else -> now // the counter was reset: this whole number is movement
    }

    /** One tick of cumulative counters in; labels for the hosts that moved are queued. */
    fun ingest(rows: List<Seen>) {
        val outs = ArrayList<Pair<String, Long>>()
        val ins = ArrayList<Pair<String, Long>>()

        for (row in rows) {
            if (row.host in ignore) continue
            val before = last[row.host]
            // Stored before the priming check, so the priming sample still records every host.
            last[row.host] = longArrayOf(row.bytesIn, row.bytesOut)
            // The first sample only primes the counters.
            if (!primed) continue
            // A host first seen after priming has no previous value, so its whole cumulative count
            // is taken as movement.
            val dIn = delta(before?.get(0), row.bytesIn)
            val dOut = delta(before?.get(1), row.bytesOut)
            if (dOut > 0) outs += row.host to dOut
            if (dIn > 0) ins += row.host to dIn
        }
        // Set even when rows is empty or all ignored, so the next call already yields deltas.
        primed = true
        enqueue(outs, outQ, recentOut)
        enqueue(ins, inQ, recentIn)
    }

    /** Cumulative counters of the direct leg in; the heaviest movers are queued. */
    fun ingestDirect(counts: Map<String, Long>) {
        val deltas = ArrayList<Pair<String, Long>>()
        for ((host, bytes) in counts) {
            val d = delta(lastDirect[host], bytes)
            lastDirect[host] = bytes
            // Counters are recorded while unprimed too; only the labels wait.
            if (directPrimed && d > 0) deltas += host to d
        }
        directPrimed = true
        enqueue(deltas, directQ, recentDirect)
    }

    private fun enqueue(deltas: List<Pair<String, Long>>, q: ArrayDeque<String>, recent: ArrayDeque<String>) {
        // Heaviest movers first; a label already waiting is not queued twice.
        for (d in deltas.sortedByDescending { it.second }.take(perTick)) {
            val host = shortHost(d.first, maxLabel)
            // Duplicates are judged by the shortened label, so two hosts that shorten alike share
            // one slot.
            if (q.contains(host)) continue
            q.addLast(host)
            // Beyond maxQueue the oldest waiting label is dropped.
            while (q.size > maxQueue) q.removeFirst()
            // Moving an existing label to the front keeps recent free of repeats.
            recent.remove(host)
            recent.addFirst(host)
            while (recent.size > 4) recent.removeLast()
        }
    }

    fun takeOut(): String? = outQ.removeFirstOrNull()

    fun takeIn(): String? = inQ.removeFirstOrNull()

    fun takeDirect(): String? = directQ.removeFirstOrNull()

    /**
     * Resets priming too, so the next sample after a clear only primes again.
     */
    fun clear() {
        last.clear()
        primed = false
        outQ.clear()
        inQ.clear()
        recentOut.clear()
        recentIn.clear()
        lastDirect.clear()
        directPrimed = false
        directQ.clear()
        recentDirect.clear()
    }

    companion object {
        // Address of the split-DNS stub; ignored by default.
        const val SPLIT_DNS_STUB = "10.255.255.53"
    }
}
