package ip.alexe.phantomtunnel

import android.content.SharedPreferences

/** Site checks over both routes: parses the results, builds the report
 *  of definite verdicts and picks suspect hosts from local usage. */
object BypassCheck {
    private const val KEY_AGREED = "bypass_check_agreed"

    /** A host that failed at least this many times and never opened is
     *  a suspect. */
    const val SUSPECT_FAILS = 3

    /** Cap on the suspects returned by [suspects]. */
    const val MAX_SUSPECTS = 10

    fun agreed(prefs: SharedPreferences) = prefs.getBoolean(KEY_AGREED, false)

    fun agree(prefs: SharedPreferences) =
        prefs.edit().putBoolean(KEY_AGREED, true).apply()

    data class Result(val host: String, val verdict: Verdict, val why: String)

    /** Why the tunnel route failed: the blocked tag, else the error text,
     *  else an HTTP status of 400 or more; empty otherwise. */
    private fun why(tunnel: org.json.JSONObject?): String {
        if (tunnel == null) return ""
        // Order matters: the blocked tag wins over the error text, which wins over the status.
        (tunnel.opt("blocked") as? String)?.takeIf(String::isNotEmpty)?.let { return it }
        tunnel.optString("err").takeIf(String::isNotEmpty)?.let { return it }
        val s = tunnel.optInt("status")
        // A missing status reads as 0 and gives no reason; a 404 gives "HTTP 404".
        return if (s >= 400) "HTTP $s" else ""
    }

    /** Parse the check results. Throws on an "error" field so the caller
     *  can show it instead of an empty result. */
    fun parse(json: String): List<Result> {
        val o = org.json.JSONObject(json)
        val err = o.optString("error")
        // Checked before "results", so an answer carrying both still throws.
        if (err.isNotEmpty()) throw IllegalStateException(err)
        val arr = o.optJSONArray("results") ?: org.json.JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped rather than turned into a result.
                val r = arr.optJSONObject(i) ?: continue
                // A missing or unrecognised verdict string falls to NEITHER, so report() leaves
                // that host out.
                add(Result(
                    r.optString("host"),
                    when (r.optString("verdict")) {
                        "both" -> Verdict.BOTH
                        "direct" -> Verdict.DIRECT
                        "vpn" -> Verdict.VPN
                        "unknown" -> Verdict.UNKNOWN
                        else -> Verdict.NEITHER
                    },
                    why(r.optJSONObject("tunnel")),
                ))
            }
        }
    }

    /** The report body: only definite verdicts — never "neither" or "unknown". */
    fun report(results: List<Result>): org.json.JSONArray =
        org.json.JSONArray().apply {
            // Only the two verdicts that name no working route are dropped; DIRECT, VPN and BOTH
            // pass.
            results.filter { it.verdict != Verdict.NEITHER && it.verdict != Verdict.UNKNOWN }
                .forEach {
                    // verdict.name.lowercase() gives "direct", "vpn" or "both", the same strings
                    // parse() reads.
                    put(org.json.JSONObject()
                        .put("domain", it.host)
                        .put("verdict", it.verdict.name.lowercase()))
                }
        }

    /** Hosts that only ever failed, not yet covered by a bypass rule, the
     *  most failures first, without duplicates, capped at [MAX_SUSPECTS]. */
    fun suspects(
        sites: List<UsageSite>,
        bypass: Set<String>,
    ): List<String> = sites
        .filter { it.fails >= SUSPECT_FAILS && it.oks == 0 }
        // A real host name — "52.121" (an IP) has no letters and is not one.
        .filter { it.host.any(Char::isLetter) && it.host.contains('.') }
        .sortedByDescending { it.fails }
        .map { it.host.lowercase() }
        // Already covered by a local rule.
        .filter { !BypassAdvisor.covered(it, bypass) }
        .distinct()
        .take(MAX_SUSPECTS)

    enum class Verdict {
        DIRECT,   // только напрямую
        VPN,      // только через VPN
        BOTH,     // и напрямую, и через VPN
        NEITHER,  // недоступен нигде — в отчёт не идёт
        UNKNOWN,  // вердикта нет — в отчёт тоже не идёт
    }
}
