package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Personal bypass advice: sends the most-used hosts to the server and
 *  takes back the ones it advises to route directly, past the tunnel.
 *  Consent is remembered once given ([agree] / [agreed]). */
object BypassAdvisor {
    /**
     * Consent is kept under its own key, separate from the site-check consent in BypassCheck.
     */
    private const val KEY_AGREED = "bypass_advice_agreed"

    /** Cap on the hosts sent in one request. */
    const val MAX_HOSTS = 300

    fun agreed(prefs: SharedPreferences) = prefs.getBoolean(KEY_AGREED, false)

    fun agree(prefs: SharedPreferences) =
        prefs.edit().putBoolean(KEY_AGREED, true).apply()

    /** Merges [domains] into the stored bypass set and syncs the active
     *  bypass profile. */
    fun add(prefs: SharedPreferences, domains: Collection<String>) {
        if (domains.isEmpty()) return
        val cur = prefs.getStringSet("bypass_domains", emptySet()).orEmpty()
        // "cur + domains" builds a new set, so the set read from prefs is never changed in place,
        // and duplicates collapse in the union.
        prefs.edit().putStringSet("bypass_domains", cur + domains).apply()
        // apply() updates the in-memory prefs at once, so the sync already sees the merged set.
        BypassProfiles.syncActive(prefs)
    }

    /** Hosts not already covered by a rule, the most-used first, without
     *  duplicates, capped at [MAX_HOSTS]. Covered = on the bypass list
     *  itself or under a listed domain ("apple.com" covers
     *  "pancake.apple.com"). */
    fun hosts(rows: List<UsageRow>, bypass: Set<String>): List<String> =
        rows.sortedByDescending { it.total }
            .map { it.key.trim().lowercase().trim('.') }
            .filter { it.contains('.') && !covered(it, bypass) }
            .distinct()
            .take(MAX_HOSTS)

    fun covered(host: String, bypass: Set<String>): Boolean {
        if (host in bypass || "www.$host" in bypass) return true
        return bypass.any { rule ->
            rule.count { it == '.' } >= 1 &&
                host.endsWith("." + rule.removePrefix("www."))
        }
    }

    data class Tip(val domain: String, val reason: String)

    data class Answer(
        val country: String,
        val direct: List<Tip>,     // already deduplicated vs the current list
        val pending: Int,
    )

    /** One round trip to the server: sends [hosts] (and the optional
     *  [checked] results), then parses the answer against the *current*
     *  bypass set. */
    suspend fun ask(
        ctx: Context,
        prefs: SharedPreferences,
        hosts: List<String>,
        checked: JSONArray? = null,
    ): Answer {
        val token = SecurePrefs.getString(ctx, "active_token").trim()
        val server = prefs.getString("server", "").orEmpty()
        /**
         * Throws IllegalArgumentException before any request is sent.
         */
        require((token.isNotEmpty() || prefs.getBoolean("key_session", false)) && server.isNotBlank()) { "not signed in" }
        val body = JSONObject().put("hosts", JSONArray(hosts))
        val cc = BypassCountry.country(prefs)
        if (cc.isNotEmpty()) body.put("country", cc)
        /**
         * An empty checked array is left out of the body rather than sent as [].
         */
        if (checked != null && checked.length() > 0) body.put("checked", checked)
        val auth = SessionAuth.authBaseUrl(server, prefs.getString("auth_proxy_port", "").orEmpty())
        val res = Http.postJson(
            auth + "/access/bypass-advice", body,
            if (token.isNotEmpty()) mapOf("Authorization" to "Bearer $token") else emptyMap(), Dist.tlsSkip(prefs),
        )
        /**
         * Read after the round trip, so rules added while the request ran are filtered out too.
         */
        val bypass = prefs.getStringSet("bypass_domains", emptySet()).orEmpty()
        return parse(res, bypass)
    }

    /** Direct-route advice not yet covered by [bypass], one tip per domain. */
    fun parse(answer: JSONObject, bypass: Set<String>): Answer {
        // A missing or non-array "advice" gives an empty tip list, not an error.
        val arr = answer.optJSONArray("advice") ?: JSONArray()
        val direct = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val dom = o.optString("domain").trim().lowercase()
            // Only "direct" advice becomes a tip; blank domains and any other route are dropped.
            // The domain is lowercased first so covered() compares it like the stored rules.
            if (dom.isEmpty() || o.optString("route") != "direct" || covered(dom, bypass)) null
            else Tip(dom, o.optString("reason").trim())
        }.distinctBy { it.domain }
        return Answer(
            answer.optString("country").uppercase(), direct,
            answer.optInt("pending"),
        )
    }
}
