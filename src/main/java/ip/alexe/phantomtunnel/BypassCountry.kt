package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-country bypass suggestions. From the country the proxy reported, this object derives
 * (once per country, snoozable for a week) one of three actions:
 *  - Switch: an existing profile belongs to that country → make it the active one.
 *  - CreateBase: no profile, but the curated base has domains for that country → create the
 *    profile from it.
 *  - TurnOff: a country bypass is active but the user is in another country → offer to switch
 *    it off.
 *
 * Nothing changes on its own: an offer only takes effect through [accept].
 */
object BypassCountry {
    private const val KEY_COUNTRY = "bypass_country"
    private const val KEY_BASE = "bypass_base"
    private const val KEY_CAN_EDIT = "bypass_base_can_edit"
    private const val KEY_SUGGESTED = "bypass_suggested"
    private const val KEY_DISMISSED = "bypass_offer_dismissed"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private const val DISMISS_MS = 7L * 24 * 60 * 60 * 1000   // re-offer after a week

    sealed class Offer(val country: String) {
        /**
         * Identifies an offer by kind, country and target, e.g. a Switch to "Work" for DE gives
         * "switch:DE:Work".
         */
        val key: String get() = when (this) {
            is Switch -> "switch:$country:$profile"
            is CreateBase -> "base:$country:${base.name}"
            is TurnOff -> "off:$country:$profile"
        }

        /** An existing profile belongs to this country → make it the active one. */
        class Switch(country: String, val profile: String) : Offer(country)

        /** No profile for this country, but the base has a bundle → create the profile from it. */
        class CreateBase(country: String, val base: Base) : Offer(country)

        /** A country bypass is active but the user is in another country → offer to switch it off.
         *  The profile itself is not deleted. */
        class TurnOff(country: String, val profile: String) : Offer(country)
    }

    /** One entry of the curated base: a country's bypass bundle of domains and apps. */
    data class Base(val country: String, val name: String, val domains: List<String>, val apps: List<String> = emptyList())

    /** The stored curated base; entries without a country or name are skipped. */
    fun bases(prefs: SharedPreferences): List<Base> {
        /**
         * A missing or malformed stored base reads as empty.
         */
        val arr = try { JSONArray(prefs.getString(KEY_BASE, null) ?: "[]") } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            val d = o.optJSONArray("domains") ?: JSONArray()
            val a = o.optJSONArray("apps") ?: JSONArray()
            // Upper-casing lets the exact comparisons with the stored country in [offer] match.
            Base(
                o.optString("country").uppercase(Locale.ROOT), o.optString("name"),
                (0 until d.length()).map { d.optString(it) }.filter { it.isNotBlank() },
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            ).takeIf { it.country.isNotEmpty() && it.name.isNotEmpty() }
        }
    }

    /** Whether the last stored answer allowed editing the base. */
    fun canEditBase(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_CAN_EDIT, false)

    /** Persist the full suggested map. */
    fun storeSuggested(prefs: SharedPreferences, all: JSONObject) {
        prefs.edit().putString(KEY_SUGGESTED, all.toString()).apply()
    }

    /** The `kind` list suggested for `country`, empty if none. */
    fun suggested(prefs: SharedPreferences, country: String, kind: String): Set<String> {
        val all = try { JSONObject(prefs.getString(KEY_SUGGESTED, null) ?: "{}") } catch (_: Exception) {
            JSONObject()
        }
        val arr = all.optJSONObject(country)?.optJSONArray(kind) ?: return emptySet()
        // Duplicate entries collapse in the set.
        return (0 until arr.length()).map { arr.optString(it) }.toSet()
    }

    /** Edit the stored base in place: add/remove `item` in the `kind` list ("app" → apps, otherwise
     *  domains) of every `country` entry, creating an entry when none exists and `on` is set. */
    fun patchBase(prefs: SharedPreferences, country: String, kind: String, item: String, on: Boolean) {
        val arr = try { JSONArray(prefs.getString(KEY_BASE, null) ?: "[]") } catch (_: Exception) { JSONArray() }
        val key = if (kind == "app") "apps" else "domains"
        var found = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Every matching entry is patched, not only the first.
            if (!o.optString("country").equals(country, ignoreCase = true)) continue
            found = true
            val stored = o.optJSONArray(key) ?: JSONArray()
            val items = (0 until stored.length()).map { stored.optString(it) }.toMutableList()
            // Removing before adding keeps the item at most once. When `on` is set, the item moves
            // to the end of the list.
            items.remove(item)
            if (on) items.add(item)
            o.put(key, JSONArray(items))
        }
        // The name is set to the code because [bases] drops entries without a name.
        if (!found && on) arr.put(JSONObject().put("country", country).put("name", country).put(key, JSONArray(listOf(item))))
        prefs.edit().putString(KEY_BASE, arr.toString()).apply()
    }

    /** Persist the proxy answer: the base, the edit flag, the suggestions and the reported country. */
    fun store(prefs: SharedPreferences, answer: JSONObject) {
        val e = prefs.edit()
        // The base is only replaced when the answer carries one. The edit flag and the suggestions
        // are always overwritten, with false and an empty map when absent.
        answer.optJSONArray("base")?.let { e.putString(KEY_BASE, it.toString()) }
        e.putBoolean(KEY_CAN_EDIT, answer.optBoolean("canEditBase"))
        e.putString(KEY_SUGGESTED, (answer.optJSONObject("suggested") ?: JSONObject()).toString())
        val country = answer.optString("country").trim().uppercase(Locale.ROOT)
        // A blank country clears the stored one, so [offer] returns null until a country is
        // reported again.
        if (country.isNotEmpty()) e.putString(KEY_COUNTRY, country) else e.remove(KEY_COUNTRY)
        e.apply()
    }

    /** Fetch the proxy answer (`POST /access/bypass-catalog`) and [store] it; false without a
     *  session (token or key session) or server, or when the request fails. */
    suspend fun fetch(ctx: Context, prefs: SharedPreferences): Boolean {
        val token = SecurePrefs.getString(ctx, "active_token").trim()
        val server = prefs.getString("server", "").orEmpty()
        if ((token.isEmpty() && !prefs.getBoolean("key_session", false)) || server.isBlank()) return false
        val base = SessionAuth.authBaseUrl(server, prefs.getString("auth_proxy_port", "").orEmpty())
        val h = if (token.isNotEmpty()) mapOf("Authorization" to "Bearer $token") else emptyMap()
        return try {
            store(prefs, Http.postJson("$base/access/bypass-catalog", JSONObject(), h, Dist.tlsSkip(prefs)))
            true
        } catch (_: Exception) {
            false
        }
    }

    /** The last country the proxy reported, or "" before any. */
    fun country(prefs: SharedPreferences): String = prefs.getString(KEY_COUNTRY, "") ?: ""

    /** ISO code → localized country name; the bare code as a fallback. */
    fun countryName(code: String): String =
        Locale("", code).getDisplayCountry(Locale.getDefault()).ifBlank { code }

    /** The country a base/profile name belongs to: the country of the base with that name, else the
     *  name itself when it is an ISO country code, else null. */
    private fun countryOf(name: String, bs: List<Base>): String? {
        bs.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { return it.country }
        val code = name.uppercase(Locale.ROOT)
        // Only two-letter codes are accepted, matching what getISOCountries returns.
        return code.takeIf { it.length == 2 && it in Locale.getISOCountries() }
    }

    /** The single most relevant action for the reported country, or null when there is none or it
     *  was dismissed less than a week ago. */
    fun offer(prefs: SharedPreferences, now: Long = System.currentTimeMillis()): Offer? {
        // Nothing is offered before the proxy has reported a country.
        val current = country(prefs).ifEmpty { return null }
        // Dismissals map each country code to the time it was snoozed.
        val dismissed = try { JSONObject(prefs.getString(KEY_DISMISSED, null) ?: "{}") } catch (_: Exception) { JSONObject() }
        // A stored time in the future also keeps the offer hidden, because the difference is
        // negative and stays below the week.
        if (dismissed.has(current) && now - dismissed.optLong(current) < DISMISS_MS) return null

        val bs = bases(prefs)
        val profiles = BypassProfiles.all(prefs).map { it.name }
        val active = BypassProfiles.active(prefs)
        // A profile named like this country's base, else one named after the country code itself.
        val baseName = bs.firstOrNull { it.country == current }?.name
        // A null baseName never equals a name, so without a base only the profile named after the
        // code can match.
        val countryProfile = profiles.firstOrNull { it.equals(baseName, ignoreCase = true) }
            ?: profiles.firstOrNull { it.equals(current, ignoreCase = true) }
        if (countryProfile != null) {
            // When the country's profile is already active nothing is offered, and neither
            // CreateBase nor TurnOff is considered.
            return if (countryProfile != active) Offer.Switch(current, countryProfile) else null
        }
        // Otherwise offer to create the profile from the curated base for this country…
        bs.firstOrNull { it.country == current && it.domains.isNotEmpty() }
            ?.let { return Offer.CreateBase(current, it) }
        // …and, failing that, if the active profile belongs to a different country, suggest
        // switching it off.
        if (active != null) {
            val activeCountry = countryOf(active, bs)
            // An active profile that maps to no known country never yields TurnOff.
            if (activeCountry != null && activeCountry != current) return Offer.TurnOff(current, active)
        }
        return null
    }

    /** [offer]'s display line, localized through `text`. */
    fun describe(offer: Offer, text: (Int, Array<Any>) -> String): String {
        val c = countryName(offer.country)
        return when (offer) {
            is Offer.Switch -> text(R.string.bypass_offer_switch, arrayOf(c, offer.profile))
            is Offer.CreateBase -> text(R.string.bypass_offer_base, arrayOf(c, offer.base.name))
            is Offer.TurnOff -> text(R.string.bypass_offer_off, arrayOf(c, offer.profile))
        }
    }

    /** Snooze this country's offer for a week. */
    fun dismiss(prefs: SharedPreferences, country: String, now: Long = System.currentTimeMillis()) {
        val d = try { JSONObject(prefs.getString(KEY_DISMISSED, null) ?: "{}") } catch (_: Exception) { JSONObject() }
        // A repeated dismissal restarts the week for that country.
        d.put(country, now)
        prefs.edit().putString(KEY_DISMISSED, d.toString()).apply()
    }

    /** Follow an offer: switch to an existing profile, create one from the curated base, or turn
     *  the bypass off. */
    fun accept(prefs: SharedPreferences, offer: Offer) {
        when (offer) {
            is Offer.Switch -> BypassProfiles.apply(prefs, offer.profile)
            is Offer.CreateBase -> addBase(prefs, offer.base)
            // Turn the active country bypass off without deleting the profile: clear the active
            // profile and the domain and app lists.
            is Offer.TurnOff -> {
                BypassProfiles.apply(prefs, null)
                // Empty sets, not removed keys, so both lists read as empty afterwards.
                prefs.edit().putStringSet("bypass_domains", linkedSetOf()).putStringSet("excluded_apps", linkedSetOf()).apply()
            }
        }
    }

    /** A pending entry of the routing editor for a base. */
    sealed class BaseItem {
        /** The base has no profile yet — adding it creates one from it. */
        data class Add(val base: Base) : BaseItem()
        /** The profile is missing [missing] of the base's domains+apps — pull them in. */
        data class TopUp(val base: Base, val profile: String, val missing: Int) : BaseItem()
    }

    /** The profile a base installs into: the active profile if it is named after the base or its
     *  country, else a profile with the base's name, else one named after its country, else a new
     *  one named after the base itself. */
    fun baseTarget(names: List<String>, active: String?, base: Base): String {
        fun forCountry(n: String) = n.equals(base.name, ignoreCase = true) ||
            n.equals(base.country, ignoreCase = true)
        // The active name must also be among the saved profiles, otherwise the lookup falls
        // through to the name matches.
        return (active?.takeIf { forCountry(it) && it in names }
            ?: names.firstOrNull { it.equals(base.name, ignoreCase = true) }
            ?: names.firstOrNull { it.equals(base.country, ignoreCase = true) }
            ?: base.name)
    }

    /** The base item for the base's target profile, or null when nothing is pending.
     *  Domains compare canonically ([BypassProfiles.host]) and apps as they are. */
    fun baseItem(prefs: SharedPreferences, base: Base): BaseItem? {
        val profiles = BypassProfiles.all(prefs)
        val target = baseTarget(profiles.map { it.name }, BypassProfiles.active(prefs), base)
        // No saved profile has the target name, so target is base.name and the base would create a
        // new profile.
        val profile = profiles.firstOrNull { it.name == target }
            ?: return BaseItem.Add(base)
        val domains = profile.domains.map { BypassProfiles.host(it) }.toSet()
        // Example: base domains a.com and b.com against a profile holding only a.com, plus one app
        // the profile lacks, gives 2. Domains that canonicalize to "" are not counted.
        val missing = base.domains.map { BypassProfiles.host(it) }
            .count { it.isNotEmpty() && it !in domains } +
            base.apps.count { it !in profile.apps }
        return if (missing == 0) null
        else BaseItem.TopUp(base, profile.name, missing)
    }

    /** [baseItem]'s display line (localized through `text`, like [describe]). */
    fun baseItemLabel(item: BaseItem, text: (Int, Array<Any>) -> String): String = when (item) {
        is BaseItem.Add -> text(R.string.bypass_base_add, arrayOf(item.base.name))
        is BaseItem.TopUp -> text(R.string.bypass_base_topup, arrayOf(item.profile, item.missing))
    }

    /** Union the base's domains and apps into the target profile's lists, store them as the current
     *  lists and save them under the target's name. */
    fun addBase(prefs: SharedPreferences, base: Base) {
        val profiles = BypassProfiles.all(prefs)
        val target = baseTarget(profiles.map { it.name }, BypassProfiles.active(prefs), base)
        val existing = profiles.firstOrNull { it.name == target }
        // Only the base's domains are canonicalized here; the profile's existing entries are kept
        // as stored.
        val mergedDomains = (existing?.domains ?: emptySet()) + base.domains.map { BypassProfiles.host(it) }
        prefs.edit()
            .putStringSet("bypass_domains", mergedDomains.filter { it.isNotEmpty() }.toSet())
            .putStringSet("excluded_apps", ((existing?.apps ?: emptySet()) + base.apps).toMutableSet())
            .apply()
        // The current lists are written first because this saves them under the target's name.
        // SharedPreferences updates memory on apply(), so the new lists are already visible here.
        BypassProfiles.saveAs(prefs, target)
    }
}
