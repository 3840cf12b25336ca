package ip.alexe.phantomtunnel

import android.content.SharedPreferences
import org.json.JSONArray

/** The comma-joined extra-network list: `"net"` for a plain id, `"net:l2"` / `"net:tap"`
 *  when the stored `kind` is l2 or tap, never listing [current] again and skipping
 *  blanks and duplicates. */
fun extraNetworkIdsFlag(prefs: SharedPreferences, current: String): String {
    val kinds = LinkedHashMap<String, String>()
    // Both arrays are read fresh from prefs on each call, so the result reflects the latest stored
    // membership.
    val array = JSONArray(prefs.getString("networks_json", "[]"))
    for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        val id = item.optString("id", "")
        // Blank ids are skipped. A later entry with the same id overwrites the earlier kind.
        if (id.isNotBlank()) kinds[id] = item.optString("kind", "")
    }
    val seen = linkedSetOf<String>()
    val flags = ArrayList<String>()
    val extra = JSONArray(prefs.getString("extra_network_ids", "[]"))
    for (i in 0 until extra.length()) {
        val id = extra.optString(i)
        // seen.add returns false on a repeat, so only the first occurrence of an id is kept. The
        // current primary is never listed.
        if (id.isBlank() || id == current || !seen.add(id)) continue
        val kind = kinds[id] ?: ""
        // Example: extras ["a","b","a"], current "b", kinds a→"tap" gives "a:tap". Any other or
        // missing kind gives the bare id.
        flags.add(if (kind == "l2" || kind == "tap") "$id:$kind" else id)
    }
    return flags.joinToString(",")
}

/** Whether [net] is the primary network or one of the extra ones. */
fun isOverlayActive(prefs: SharedPreferences, net: String): Boolean {
    if (net.isBlank()) return false
    // Since net is not blank here, an empty or missing stored primary never matches.
    if (net == (prefs.getString("network_id", "") ?: "")) return true
    val extra = JSONArray(prefs.getString("extra_network_ids", "[]"))
    for (i in 0 until extra.length()) {
        // Exact match only; ids are not trimmed.
        if (extra.optString(i) == net) return true
    }
    return false
}

/** Overlay network id → stored kind; unparsable data yields an empty map. */
fun overlayKinds(prefs: SharedPreferences): Map<String, String> {
    val kinds = HashMap<String, String>()
    // A parse failure yields an empty array, so callers get an empty map instead of an exception.
    val array = try {
        JSONArray(prefs.getString("networks_json", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }
    for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        val id = item.optString("id", "")
        if (id.isNotBlank()) kinds[id] = item.optString("kind", "")
    }
    return kinds
}

/** The primary network followed by the extra ones, each paired with its display name
 *  (the id itself when it has none). */
fun joinedOverlayIds(prefs: SharedPreferences): List<Pair<String, String>> {
    val names = mutableMapOf<String, String>()
    val array = JSONArray(prefs.getString("networks_json", "[]"))
    for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
        // A blank or missing name falls back to the id.
        names[id] = item.optString("name").ifBlank { id }
    }
    val ids = linkedSetOf<String>()
    // The primary goes in first so it leads the list, and the set drops any extra that repeats it.
    prefs.getString("network_id", null)?.takeIf { it.isNotBlank() }?.let(ids::add)
    val joined = JSONArray(prefs.getString("extra_network_ids", "[]"))
    for (i in 0 until joined.length()) {
        joined.optString(i).takeIf { it.isNotBlank() }?.let(ids::add)
    }
    return ids.map { id -> id to (names[id] ?: id) }
}

/** Drops [net] from the joined overlays; when it was the primary, the first remaining
 *  extra network becomes the primary. */
fun leaveOverlayMembership(prefs: SharedPreferences, net: String) {
    if (net.isBlank()) return
    val joined = JSONArray(prefs.getString("extra_network_ids", "[]"))
    val next = linkedSetOf<String>()
    for (i in 0 until joined.length()) {
        // Rebuilding also drops blanks and duplicate ids, not only net.
        joined.optString(i).takeIf { it.isNotBlank() && it != net }?.let(next::add)
    }
    var primary = prefs.getString("network_id", null).orEmpty()
    if (primary == net) {
        // Example: primary "a", extras ["a","b","c"], leaving "a" gives primary "b" and extras
        // ["c"]. With no extras left, primary becomes "".
        primary = next.firstOrNull().orEmpty()
        if (primary.isNotBlank()) next.remove(primary)
    }
    // Both keys are written in one edit, so readers never see only half of the change.
    prefs.edit()
        .putString("network_id", primary)
        .putString("extra_network_ids", JSONArray(next.toList()).toString())
        .apply()
}
/** Makes [net] the primary overlay, keeping the previous primary and [net] itself in the
 *  extra list. A blank [net] selects no overlay. */
fun rememberOverlayMembership(prefs: SharedPreferences, net: String) {
    if (net.isBlank()) { selectNoOverlay(prefs); return }
    val extra = JSONArray(prefs.getString("extra_network_ids", "[]"))
    val next = linkedSetOf<String>()
    for (i in 0 until extra.length()) extra.optString(i).takeIf { it.isNotBlank() }?.let(next::add)

    val oldPrimary = prefs.getString("network_id", null).orEmpty()
    if (oldPrimary.isNotBlank()) next += oldPrimary
    // Existing ids keep their place in the set. Example: primary "a", extras ["b"], net "c" gives
    // extras ["b","a","c"].
    next += net

    prefs.edit()
        .putString("network_id", net)
        .putString("extra_network_ids", JSONArray(next.toList()).toString())
        .apply()
}
/** Clears the primary network, moving it into the extra list so it stays joined. */
fun selectNoOverlay(prefs: SharedPreferences) {
    val primary = prefs.getString("network_id", null).orEmpty()
    // With no primary there is nothing to move, so prefs stay untouched.
    if (primary.isBlank()) return
    val extra = linkedSetOf<String>()
    val oldExtra = JSONArray(prefs.getString("extra_network_ids", "[]"))
    for (i in 0 until oldExtra.length()) oldExtra.optString(i).takeIf { it.isNotBlank() }?.let(extra::add)
    extra += primary
    prefs.edit()
        .putString("network_id", "")
        .putString("extra_network_ids", JSONArray(extra.toList()).toString())
        .apply()
}
/** Adds or removes the trimmed [net] in the extra list; a blank id or the current primary
 *  is left alone. */
fun setExtraEnabled(prefs: SharedPreferences, net: String, enabled: Boolean) {
    val id = net.trim()
    val primary = prefs.getString("network_id", null).orEmpty()
    // The primary is changed only through the membership functions above, never through here.
    if (id.isBlank() || id == primary) return
    val extra = linkedSetOf<String>()
    val old = JSONArray(prefs.getString("extra_network_ids", "[]"))
    for (i in 0 until old.length()) old.optString(i).takeIf { it.isNotBlank() }?.let(extra::add)
    // Adding an id already present keeps its position. Removing an absent id changes nothing, but
    // blanks and duplicates are still dropped on save.
    if (enabled) extra += id else extra -= id
    prefs.edit().putString("extra_network_ids", JSONArray(extra.toList()).toString()).apply()
}
/** Parses comma-separated `key=value` pairs, trimming both sides and skipping entries
 *  without a key or a value. */
fun parseExtraAddrs(raw: String): Map<String, String> =
    raw.split(',').mapNotNull { e ->
        val s = e.indexOf('=')
        // s <= 0 covers a missing '=' (-1) and an empty key; the second test rejects a trailing
        // '='. Example: "a=1, b=2,=3,c=" gives {a=1, b=2}. For a repeated key, the last one wins.
        if (s <= 0 || s == e.length - 1) null
        else (e.substring(0, s).trim() to e.substring(s + 1).trim())
            .takeIf { it.first.isNotEmpty() && it.second.isNotEmpty() }
    }.toMap()
