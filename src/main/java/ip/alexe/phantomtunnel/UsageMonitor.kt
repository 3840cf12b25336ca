package ip.alexe.phantomtunnel

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import java.net.InetSocketAddress
import kotlin.math.max

/**
 * Accumulating Sites / Apps ingester, fed from cumulative usage snapshots.
 *
 * The snapshot counters are **cumulative**, so storing them raw would only
 * ever show lifetimes. This class keeps a per-entry accumulator and adds only
 * the positive delta between snapshots, so numbers grow as traffic flows.
 * When a counter goes backward, that baseline is reset and the whole current
 * value is counted, instead of producing a negative add. `lastSeenMs` is an
 * event time (not a counter) and is taken as a max, never summed.
 *
 * The two surfaces are kept independently:
 *  - Apps: each flow's local and remote endpoints → owner UID → package,
 *    using [ConnectivityManager.getConnectionOwnerUid] (Q+).
 *  - Sites: accumulated per hostname.
 */
class UsageMonitor(private val context: Context) {

    // key (host / app package) -> accumulated row
    data class Acc(
        var bytesIn: Long, var bytesOut: Long, var lastSeenMs: Long,
        var label: String, var packageName: String?
    )

    private val siteAcc = LinkedHashMap<String, Acc>()
    private val appAcc = LinkedHashMap<String, Acc>()
    // Last cumulative snapshot per key, for delta computation.
    private val lastSite = HashMap<String, Pair<Long, Long>>()
    private val lastFlow = HashMap<String, Pair<Long, Long>>()
    private val uidCache = HashMap<String, Int>() // flow key -> uid
    private val pkgCache = HashMap<Int, Pair<String, String>>() // uid -> packageName to label

    /** Ingest one cumulative snapshot; returns the current (apps, sites). */
    @Synchronized
    fun ingest(json: String): Pair<List<UsageRow>, List<UsageRow>> {
        val snap = UsageParser.parse(json)

        // Sites: accumulate per hostname.
        for (s in snap.sites) {
            if (s.host.isBlank()) continue
            applyDelta(siteAcc, lastSite, s.host, s.host, null,
                s.bytesIn, s.bytesOut, s.lastSeenMs)
        }

        // Apps: map each cumulative flow → owner uid → package, accumulate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (f in snap.flows) {
                ingestFlow(f)
            }
        }

        /**
         * Rows are built fresh from the accumulators, so later ingests do not change lists already
         * returned.
         */
        return rows(appAcc) to rows(siteAcc)
    }

    private fun applyDelta(
        acc: MutableMap<String, Acc>, last: MutableMap<String, Pair<Long, Long>>,
        key: String, label: String, packageName: String?,
        bIn: Long, bOut: Long, lastSeen: Long
    ) {
        val prev = last[key]
        last[key] = bIn to bOut
        var dIn = bIn
        var dOut = bOut
        // Both counters must hold or grow to be treated as a delta. E.g. prev (100, 50) and now
        // (150, 50) adds 50 in and 0 out. Now (30, 60) adds the full 30 and 60, because one
        // counter went back.
        if (prev != null && bIn >= prev.first && bOut >= prev.second) {
            dIn = bIn - prev.first
            dOut = bOut - prev.second
        }
        // If counters went backward, the whole current value counts as the
        // delta and [last] now holds the new, lower baseline.

        if (dIn == 0L && dOut == 0L) {
            // Still refresh recency so it sorts in, but add no bytes.
            acc[key]?.let { if (lastSeen > it.lastSeenMs) it.lastSeenMs = lastSeen }
            return
        }
        // A new row starts at zero bytes and takes this snapshot's time, label and package.
        val a = acc.getOrPut(key) { Acc(0, 0, lastSeen, label, packageName) }
        a.bytesIn += dIn
        a.bytesOut += dOut
        a.lastSeenMs = max(a.lastSeenMs, lastSeen)
        // A blank label never replaces an existing one.
        if (label.isNotBlank()) a.label = label
        if (packageName != null) a.packageName = packageName
    }

    // Deltas are tracked per flow key, bytes are accumulated per owning package.
    private fun ingestFlow(f: UsageFlow) {
        val uid = uidFor(f)
        // Flows with no owner are dropped before their baseline is stored, so they are not counted
        // at all.
        if (uid < 0) return
        val pkg = packageFor(uid) ?: return
        val prev = lastFlow[f.key]
        lastFlow[f.key] = f.bytesIn to f.bytesOut
        val dIn: Long
        val dOut: Long
        // Same rule as applyDelta: if either counter falls, both full current values are added.
        if (prev != null && f.bytesIn >= prev.first && f.bytesOut >= prev.second) {
            dIn = f.bytesIn - prev.first
            dOut = f.bytesOut - prev.second
        } else {
            dIn = f.bytesIn
            dOut = f.bytesOut
        }

        if (dIn == 0L && dOut == 0L) {
            // A first sighting with zero bytes creates no app row. Only an existing row has its
            // time refreshed.
            appAcc[pkg.first]?.let { if (f.lastSeenMs > it.lastSeenMs) it.lastSeenMs = f.lastSeenMs }
            return
        }
        val a = appAcc.getOrPut(pkg.first) { Acc(0, 0, f.lastSeenMs, pkg.second, pkg.first) }
        a.bytesIn += dIn
        a.bytesOut += dOut
        a.lastSeenMs = max(a.lastSeenMs, f.lastSeenMs)
        // The label and package always come from the cached lookup for this uid.
        a.label = pkg.second
        a.packageName = pkg.first
    }

    /**
     * Most recent first; ties go to the larger total.
     */
    private fun rows(map: Map<String, Acc>) =
        map.map { (k, a) -> UsageRow(k, a.label, a.packageName, a.bytesIn, a.bytesOut, a.lastSeenMs) }
            .sortedWith(compareByDescending<UsageRow> { it.lastSeenMs }.thenByDescending { it.total })

    // ---- uid / package resolution (API 29+) ----

    private fun uidFor(f: UsageFlow): Int {
        uidCache[f.key]?.let { return it }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        if (f.localIP.isBlank() || f.remoteIP.isBlank()) return -1
        val uid = try {
            // Pass both endpoints so the kernel identifies the exact flow.
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return -1
            cm.getConnectionOwnerUid(
                f.proto,
                InetSocketAddress(f.localIP, f.localPort),
                InetSocketAddress(f.remoteIP, f.remotePort)
            )
        } catch (_: Exception) {
            -1
        }
        // A failed lookup (-1) is cached too, so this flow key is not retried until reset().
        uidCache[f.key] = uid
        return uid
    }

    private fun packageFor(uid: Int): Pair<String, String>? {
        pkgCache[uid]?.let { return it }
        val pm = context.packageManager
        val pkgs = try {
            pm.getPackagesForUid(uid)
        } catch (_: Exception) {
            null
        } ?: return null
        // When several packages share a uid, all its traffic goes to the first package listed.
        val pkgName = pkgs.firstOrNull() ?: return null
        val label = try {
            val ai = pm.getApplicationInfo(pkgName, 0)
            pm.getApplicationLabel(ai).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            pkgName
        }
        val out = pkgName to label
        pkgCache[uid] = out
        return out
    }

    /** Clear accumulators, baselines and the uid cache; the package cache is kept. */
    @Synchronized
    fun reset() {
        // With baselines cleared, the next snapshot counts its full cumulative values again.
        siteAcc.clear()
        appAcc.clear()
        lastSite.clear()
        lastFlow.clear()
        uidCache.clear()
    }

    @Synchronized
    fun snapshot(): Pair<List<UsageRow>, List<UsageRow>> =
        rows(appAcc) to rows(siteAcc)
}
