/*
 * Turns a usage JSON string into a UsageSnapshot of site and flow records. parse reads the
 * optional "sites" and "flows" arrays and maps each object element through toSite or toFlow.
 */
package ip.alexe.phantomtunnel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes a usage snapshot JSON into a [UsageSnapshot].
 */
object UsageParser {

    fun parse(json: String): UsageSnapshot {
        if (json.isBlank()) return UsageSnapshot()
        return try {
            val root = JSONObject(json)
            // A missing "sites" or "flows" array gives an empty list for that side only.
            UsageSnapshot(
                sites = root.optJSONArray("sites").toList { it.toSite() },
                flows = root.optJSONArray("flows").toList { it.toFlow() }
            )
        } catch (_: Exception) {
            // Malformed input yields an empty snapshot.
            UsageSnapshot()
        }
    }

    private fun <T> JSONArray?.toList(map: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        val out = ArrayList<T>(length())
        for (i in 0 until length()) {
            // Elements that are not objects are skipped rather than failing the whole parse.
            val o = optJSONObject(i) ?: continue
            out.add(map(o))
        }
        return out
    }

    /**
     * The JSON key "lastSeen" fills lastSeenMs. Absent numbers read as 0, and an absent host reads
     * as empty, which UsageMonitor skips as blank.
     */
    private fun JSONObject.toSite() = UsageSite(
        host = optString("host"),
        bytesIn = optLong("bytesIn"),
        bytesOut = optLong("bytesOut"),
        lastSeenMs = optLong("lastSeen"),
        fails = optInt("fails"),
        oks = optInt("oks")
    )

    /**
     * An absent IP reads as an empty string, which UsageMonitor treats as unresolvable for uid
     * lookup.
     */
    private fun JSONObject.toFlow() = UsageFlow(
        proto = optInt("proto"),
        localIP = optString("localIP"),
        localPort = optInt("localPort"),
        remoteIP = optString("remoteIP"),
        remotePort = optInt("remotePort"),
        bytesIn = optLong("bytesIn"),
        bytesOut = optLong("bytesOut"),
        lastSeenMs = optLong("lastSeen")
    )
}
