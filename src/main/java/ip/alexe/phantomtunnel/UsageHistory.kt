package ip.alexe.phantomtunnel

import org.json.JSONArray
import org.json.JSONObject

/**
 * 요약(세션) 이력의 영속 저장. 누적 트래픽 스냅샷을 세션 단위로 쌓아 두고,
 * 세션들의 행을 합쳐 표시용 목록으로 만든다.
 *
 * 저장 포맷은 순수 JSON —
 * { "sessions": [ { "atMs", "apps": [Row], "sites": [Row] }, ... ] }.
 */
internal object UsageHistory {
    const val PREF_KEY = "usage_history"

    // 세션 보관 상한 — 초과분은 가장 오래된 것부터 폐기.
    const val MAX_SESSIONS = 30

    private fun rowJson(r: UsageRow) = JSONObject()
        .put("key", r.key)
        .put("label", r.label)
        .put("packageName", r.packageName ?: "")
        .put("bytesIn", r.bytesIn)
        .put("bytesOut", r.bytesOut)
        .put("lastSeenMs", r.lastSeenMs)

    private fun sessionJson(s: UsageSession) = JSONObject()
        .put("atMs", s.atMs)
        .put("apps", JSONArray().apply { s.apps.forEach { put(rowJson(it)) } })
        .put("sites", JSONArray().apply { s.sites.forEach { put(rowJson(it)) } })

    fun encode(sessions: List<UsageSession>): String {
        val arr = JSONArray()
        sessions.forEach { arr.put(sessionJson(it)) }
        return JSONObject().put("sessions", arr).toString()
    }

    fun decode(json: String): List<UsageSession> {
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONObject(json).optJSONArray("sessions") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        UsageSession(
                            atMs = o.optLong("atMs"),
                            apps = toRows(o.optJSONArray("apps")),
                            sites = toRows(o.optJSONArray("sites")),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            // Any parse failure gives an empty history instead of throwing.
            emptyList()
        }
    }

    private fun toRows(arr: JSONArray?): List<UsageRow> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    UsageRow(
                        key = o.optString("key"),
                        label = o.optString("label"),
                        packageName = o.optString("packageName").takeIf { it.isNotBlank() },
                        bytesIn = o.optLong("bytesIn"),
                        bytesOut = o.optLong("bytesOut"),
                        lastSeenMs = o.optLong("lastSeenMs"),
                    ),
                )
            }
        }
    }

    /** 세션 목록을 최신 항목을 뒤(takeLast)로 둔 순서로 받아 [snap]을 붙인다 — 단 비어 있으면 no-op. */
    fun push(existing: List<UsageSession>, snap: UsageSession, max: Int = MAX_SESSIONS): List<UsageSession> {
        // Empty snapshots are not stored, so they never push an older session out.
        if (snap.apps.isEmpty() && snap.sites.isEmpty()) return existing
        val next = existing + snap
        // Keeps the newest max entries; for example, 31 sessions with max 30 drops the oldest one.
        return if (next.size > max) next.takeLast(max) else next
    }

    /** 모든 세션의 행을 key 기준으로 합산(같은 앱/사이트는 한 줄, 트래픽 누적). */
    fun merge(sessions: List<UsageSession>, apps: Boolean): List<UsageRow> {
        val acc = LinkedHashMap<String, UsageRow>()
        for (s in sessions) {
            for (r in if (apps) s.apps else s.sites) {
                val ex = acc[r.key]
                // The first occurrence keeps its position in the LinkedHashMap; later sessions
                // replace label and packageName only when they are non-blank or non-null.
                acc[r.key] = if (ex == null) r else ex.copy(
                    bytesIn = ex.bytesIn + r.bytesIn,
                    bytesOut = ex.bytesOut + r.bytesOut,
                    lastSeenMs = maxOf(ex.lastSeenMs, r.lastSeenMs),
                    // 최신(뒤쪽 세션)의 메타로 보강.
                    label = r.label.ifBlank { ex.label },
                    packageName = r.packageName ?: ex.packageName,
                )
            }
        }
        // When totals are equal, the row with the more recent lastSeenMs comes first.
        return acc.values.sortedWith(
            compareByDescending<UsageRow> { it.total }.thenByDescending { it.lastSeenMs },
        )
    }

    /**
     * 요약 테이블을 기준선 설정 이후의 트래픽으로 좁히기 위한 기준선(key → 수신/송신 누적).
     * 표시할 때 {현재 누적 - 기준선}의 차분만 보여 주며, 기준선을 비우면 현재 누적을 그대로 쓴다.
     * in-memory라 프로세스가 재기동되면 기준선이 사라진다.
     */
    @Volatile private var appBaseline: Map<String, Pair<Long, Long>>? = null
    @Volatile private var siteBaseline: Map<String, Pair<Long, Long>>? = null

    fun setLiveBaseline(apps: List<UsageRow>, sites: List<UsageRow>) {
        // If keys repeat, the last row's counters win.
        appBaseline = apps.associate { it.key to Pair(it.bytesIn, it.bytesOut) }
        siteBaseline = sites.associate { it.key to Pair(it.bytesIn, it.bytesOut) }
    }

    fun clearLiveBaseline() {
        appBaseline = null
        siteBaseline = null
    }

    /**
     * 기준선 반영 후 행. 기준선이 없으면 현재 누적을 그대로 쓰고, 기준선이 있으면
     * 차분(현재 - 기준선, 기준선에 없는 항목은 기준선 0)만 남긴다 — 차분이 0인 항목은 빼고,
     * 변화한 항목만 정렬해 보여 준다. 카운터 초기화(현재<기준선)는 0으로 clamp.
     */
    fun afterBaseline(rows: List<UsageRow>, apps: Boolean): List<UsageRow> {
        val base = if (apps) appBaseline else siteBaseline
        // With no baseline, rows are returned as given, neither filtered nor re-sorted.
        base ?: return rows
        return rows.mapNotNull { r ->
            val b = base[r.key] ?: Pair(0L, 0L)
            // Clamped to zero, because a counter that restarted below its baseline would otherwise
            // give negative bytes.
            val din = maxOf(0L, r.bytesIn - b.first)
            val dout = maxOf(0L, r.bytesOut - b.second)
            // Rows with no traffic since the baseline are dropped, so only flows active after it
            // remain.
            if (din + dout <= 0L) null else r.copy(bytesIn = din, bytesOut = dout)
        }.sortedWith(
            compareByDescending<UsageRow> { it.total }.thenByDescending { it.lastSeenMs },
        )
    }
}
