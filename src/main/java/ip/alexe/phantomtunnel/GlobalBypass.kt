package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * One catalog column for the whole install (current list country).
 *
 * Owner-style editing (single-source POST) is used when [Column.canEdit];
 * otherwise changes are sent as suggestions and the returned `suggested`
 * set is stored.
 */
object GlobalBypass {

    enum class Kind(val wire: String) { SITE("site"), APP("app") }

    data class Column(val country: String, val countryName: String, val canEdit: Boolean)

    /** ON list for a kind; empty when the country has no base. */
    fun onList(prefs: SharedPreferences, country: String, kind: Kind): Set<String> =
        BypassCountry.bases(prefs).firstOrNull { it.country == country }?.let {
            // APP reads the base's apps; SITE reads its domains.
            if (kind == Kind.APP) it.apps else it.domains
        }?.toSet() ?: emptySet()

    /** community suggestions for the given country + kind. */
    fun suggested(prefs: SharedPreferences, country: String, kind: Kind): Set<String> =
        BypassCountry.suggested(prefs, country, kind.wire)

    /**
     * Column = current list country. Name is looked up on the local bases,
     * else via [BypassCountry.countryName]. Null when unknown.
     */
    fun column(prefs: SharedPreferences): Column? {
        val code = BypassCountry.country(prefs)
        if (code.isEmpty()) return null
        // The name from a local base wins; countryName is only the fallback.
        val name = BypassCountry.bases(prefs).firstOrNull { it.country == code }?.name
            ?: BypassCountry.countryName(code)
        return Column(code, name, BypassCountry.canEditBase(prefs))
    }

    /**
     * Toggle the global ON list for the column's country. When [Column.canEdit]
     * we push to the owner endpoint and patch the local base; otherwise we POST
     * to `/access/bypass-suggest` and store the returned suggestions.
     */
    suspend fun set(
        ctx: Context, prefs: SharedPreferences,
        col: Column,
        kind: Kind, item: String, on: Boolean,
    ): Boolean {
        val token = SecurePrefs.getString(ctx, "active_token").trim()
        val baseUrl = prefs.getString("server", "") ?: ""
        // With no session (token or key session) or server, nothing is sent and the call reports false.
        if ((token.isEmpty() && !prefs.getBoolean("key_session", false)) || baseUrl.isBlank()) return false
        val base = SessionAuth.authBaseUrl(
            baseUrl,
            prefs.getString("auth_proxy_port", "") ?: "",
        )
        val h = if (token.isNotEmpty()) mapOf("Authorization" to "Bearer $token") else emptyMap()
        return try {
            if (col.canEdit) {
                // For example, turning an app on sends addApps, and turning a site off sends
                // remove.
                val field = if (kind == Kind.APP) {
                    if (on) "addApps" else "removeApps"
                } else {
                    if (on) "add" else "remove"
                }
                Http.postJson(
                    "$base/access/bypass-base",
                    JSONObject()
                        .put("country", col.country)
                        .put(field, JSONArray(listOf(item))),
                    h, Dist.tlsSkip(prefs),
                )
                // The local base is patched only after the POST returns without throwing, so a
                // failed push leaves it unchanged.
                BypassCountry.patchBase(prefs, col.country, kind.wire, item, on)
            } else {
                val resp = Http.postJson(
                    "$base/access/bypass-suggest",
                    JSONObject()
                        .put("country", col.country)
                        .put("kind", kind.wire)
                        .put("item", item)
                        .put("on", on),
                    h, Dist.tlsSkip(prefs),
                )
                // A response with no "suggested" object stores nothing but still counts as
                // success.
                resp.optJSONObject("suggested")?.let { BypassCountry.storeSuggested(prefs, it) }
            }
            // True means only that no request threw; it says nothing about the response content.
            true
        } catch (e: Exception) {
            Log.w("GlobalBypass", "set $item: ${e.message}")
            false
        }
    }
}
