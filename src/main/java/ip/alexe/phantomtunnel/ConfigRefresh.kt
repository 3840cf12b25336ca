package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulls the latest fleet-supplied config from the coord's `GET /config` and
 * caches the fields the UI reads.
 *
 * Fields cached in "pt_prefs":
 *  - fleet_console_url
 *  - update_base_url
 *  - networks_json   (JSONArray)
 *  - is_admin        (boolean)
 *  - coord_url       (when the fleet supplies one)
 *  - obfs            (recommended obfuscation level, unless the user overrode it)
 *  - discovery_url   (when the fleet supplies one)
 *
 * The obfuscation enum is ordered `[none, padding, adaptive, noise]`. If the
 * user hasn't manually picked a level (prefs key `obfs_manual` is false), the
 * fleet recommendation is applied automatically; otherwise the user's explicit
 * choice wins.
 *
 * The coord host is derived from the `server` pref; default coord port 8445.
 */
object ConfigRefresh {
    private const val TAG = "ConfigRefresh"

    private fun authConfigUrl(prefs: SharedPreferences): String? {
        val server = prefs.getString("server", "").orEmpty().trim()
        if (server.isEmpty()) return null
        // Strip any scheme, then keep the host part.
        val host = (if (server.contains("://")) server.substringAfter("://") else server).substringBefore(":")
        if (host.isEmpty()) return null
        val port = prefs.getString("auth_proxy_port", "").orEmpty().trim()
        return "https://$host:${port.ifEmpty { "8445" }}/config"
    }

    /**
     * Safe to call repeatedly; writes SharedPreferences on 2xx, silently
     * returns on any transport error.
     */
    suspend fun refresh(context: Context) {
        val app = context.applicationContext
        val token = SecurePrefs.getString(app, "active_token")
        // Either a stored bearer token or the key_session flag counts as configured; with neither,
        // no request is made.
        val configured = token.isNotBlank() || app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
            .getBoolean("key_session", false)
        if (!configured) return
        val prefs = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
        val coordUrl = authConfigUrl(prefs) ?: return

        try {
            // Without a token the request goes out with no Authorization header, which is the
            // key_session case.
            val headers = if (token.isNotBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()
            val tls = prefs.getBoolean("tls_skip", false)
            val (code, raw) = Http.getRaw(coordUrl, headers, tls)
            if (code !in 200..299) {
                // Non-2xx → keep the cached prefs; nothing is surfaced to the user.
                Log.d(TAG, "HTTP $code")
                return
            }
            // A malformed body throws here, before any edit, so the catch below leaves every
            // cached value untouched.
            val j = JSONObject(raw)
            // These four keys are overwritten on every 2xx, so a field missing from the response
            // resets to "", an empty array or false rather than keeping its old value.
            prefs.edit()
                .putString("fleet_console_url", j.optString("fleet_console_url", ""))
                .putString("update_base_url", j.optString("update_base_url", ""))
                .putString(
                    "networks_json",
                    (j.optJSONArray("networks") ?: JSONArray()).toString()
                )
                .putBoolean("is_admin", j.optBoolean("is_admin", false))
                .apply()

            // Coordinator URL — persist when the fleet supplies one.
            val coordUrlFleet = j.optString("coord_url", "")
            // Written only when non-blank, so a blank or absent coord_url keeps the previously
            // cached one.
            if (coordUrlFleet.isNotBlank()) {
                prefs.edit().putString("coord_url", coordUrlFleet).apply()
            }

            // obfs — respect explicit user pick via obfs_manual. The enum order
            // is [none, padding, adaptive, noise].
            val recommended = j.optString("obfs", "")
            val obfsNames = listOf("none", "padding", "adaptive", "noise")
            // The stored obfs pref is the index in this list, e.g. "Adaptive" gives 2. Unknown or
            // empty names match nothing and leave the pref unchanged, even when obfs_manual is
            // false.
            obfsNames.indexOf(recommended.lowercase()).takeIf { it >= 0 }?.let { idx ->
                val manual = prefs.getBoolean("obfs_manual", false)
                if (!manual) {
                    val current = prefs.getInt("obfs", 0)
                    // Writes and logs only when the level actually changes.
                    if (current != idx) {
                        prefs.edit().putInt("obfs", idx).apply()
                        Log.i(TAG, "obfuscation → ${obfsNames[idx]} (fleet recommendation)")
                    }
                }
            }

            // discovery_url — persist when the fleet supplies one.
            val discoveryUrl = j.optString("discovery_url", "")
            // Same rule as coord_url: a blank value keeps the cached discovery_url.
            if (discoveryUrl.isNotBlank()) {
                prefs.edit().putString("discovery_url", discoveryUrl).apply()
            }
            // Logs only whether update_base_url is present, not its value.
            Log.d(TAG, "refreshed (update_base_url=${j.optString("update_base_url", "").isNotEmpty()})")
        } catch (e: Exception) {
            // Failure — leave cached values alone.
            Log.d(TAG, "refresh: ${e.message}")
        }
    }
}
