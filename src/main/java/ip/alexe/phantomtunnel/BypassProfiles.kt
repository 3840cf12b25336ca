package ip.alexe.phantomtunnel

import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Named, reusable bypass lists: each profile holds a set of hosts and
 * a set of app packages. Selecting one copies its lists into the
 * active `bypass_domains`/`excluded_apps` prefs.
 */
object BypassProfiles {

    private const val KEY_PROFILES = "bypass_profiles"
    private const val KEY_DELETED = "bypass_profiles_deleted"
    private const val KEY_ACTIVE = "bypass_profile_active"
    private const val KEY_DOMAINS = "bypass_domains"
    private const val KEY_APPS = "excluded_apps"
    const val FILE_VERSION = 1

    data class Profile(
        val name: String,
        val domains: Set<String>,
        val apps: Set<String>,
        // Per-list change timestamps used for sync. 0 = unknown.
        val domainsAt: Long = 0,
        val appsAt: Long = 0,
    )

    /**
     * Sorted case-insensitively, so write() stores records in this order.
     */
    fun all(prefs: SharedPreferences): List<Profile> =
        decode(prefs.getString(KEY_PROFILES, null))
            .sortedBy { it.name.lowercase() }

    fun active(prefs: SharedPreferences): String? {
        val name = prefs.getString(KEY_ACTIVE, null) ?: return null
        // A selection naming a missing record reads as none.
        return if (all(prefs).any { it.name == name }) name else null
    }

    /** Install a profile's lists as the active lists. Null or an
     * unknown name deselects, keeping the lists. */
    fun apply(prefs: SharedPreferences, name: String?) {
        val profile = name?.let { wanted ->
            all(prefs).firstOrNull { it.name == wanted }
        }
        if (profile == null) {
            // Deselecting leaves the live lists untouched.
            prefs.edit().remove(KEY_ACTIVE).apply()
            return
        }
        prefs.edit()
            .putString(KEY_ACTIVE, profile.name)
            .putStringSet(KEY_DOMAINS, profile.domains)
            .putStringSet(KEY_APPS, profile.apps)
            .apply()
    }

    /**
     * Save the live lists into the active profile's record when they
     * differ. An active name without a stored record is ignored, so
     * a deleted record is not recreated.
     */
    fun syncActive(prefs: SharedPreferences) {
        val active = active(prefs) ?: return
        val record = all(prefs).firstOrNull { it.name == active } ?: return
        val domains = prefs.getStringSet(KEY_DOMAINS, emptySet())
            ?.toSet() ?: emptySet()
        val apps = prefs.getStringSet(KEY_APPS, emptySet())
            ?.toSet() ?: emptySet()
        if (record.domains == domains && record.apps == apps) return
        // saveAs re-reads the lists and only advances the stamp of the list that changed.
        saveAs(prefs, active)
    }

    /**
     * Store the current lists under [name], creating or overwriting
     * a record. Returns false for a blank name.
     */
    fun saveAs(
        prefs: SharedPreferences,
        name: String,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        // Trimming makes " Work " and "Work" the same record.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        val domains = prefs.getStringSet(KEY_DOMAINS, emptySet())
            ?.toSet() ?: emptySet()
        val apps = prefs.getStringSet(KEY_APPS, emptySet())
            ?.toSet() ?: emptySet()
        // Looked up before the list is filtered, so unchanged lists keep their old stamps.
        val previous = all(prefs).firstOrNull { it.name == trimmed }
        // A list's timestamp only moves when that list changes, so a
        // domains-only save does not advance the apps side.
        val updated = Profile(
            trimmed,
            domains,
            apps,
            domainsAt = if (previous != null &&
                previous.domains == domains
            ) previous.domainsAt else now,
            appsAt = if (previous != null &&
                previous.apps == apps
            ) previous.appsAt else now,
        )
        // Same-named records are replaced. Order does not matter because all() sorts.
        val profiles = all(prefs).filter { it.name != trimmed } +
            updated
        val deleted = deleted(prefs).toMutableMap()
        // Saving a name clears its tombstone so that syncBook publishes the record again.
        deleted.remove(trimmed)
        write(prefs, profiles, trimmed, deleted)
        return true
    }

    fun delete(
        prefs: SharedPreferences,
        name: String,
        now: Long = System.currentTimeMillis(),
    ) {
        val remaining = all(prefs).filter { it.name != name }
        // Deleting the active profile deselects it but leaves the live lists in place.
        val active = active(prefs)?.takeIf { it != name }
        val deleted = LinkedHashMap(deleted(prefs))
        // Even an unknown name gets a tombstone. A peer's list stamped later than this revives the
        // record.
        deleted[name] = now
        write(prefs, remaining, active, deleted)
    }

    private fun deleted(prefs: SharedPreferences): Map<String, Long> {
        return try {
            // Unreadable stored JSON reads as no tombstones.
            val raw = prefs.getString(KEY_DELETED, null) ?: return emptyMap()
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith {
                json.optLong(it)
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    fun syncBook(prefs: SharedPreferences): JSONObject {
        val book = JSONObject()
        for (profile in all(prefs)) {
            book.put(
                profile.name,
                JSONObject()
                    .put("domains", JSONObject()
                        .put("values", JSONArray(profile.domains.toList()))
                        .put("at", profile.domainsAt.coerceAtLeast(1)))
                    .put("apps", JSONObject()
                        .put("values", JSONArray(profile.apps.toList()))
                        .put("at", profile.appsAt.coerceAtLeast(1))),
            )
        }
        // Tombstones for deleted names that no live record replaced.
        for ((name, at) in deleted(prefs)) {
            // A name that is both live and tombstoned publishes only the live record.
            if (!book.has(name)) {
                book.put(name, JSONObject().put("deleted_at", at))
            }
        }
        return book
    }

    // Replaces the stored profiles and tombstones with the sync book:
    // an entry is kept when either list is newer than its deletion.
    // Updates the live lists from the active profile and returns
    // whether they changed.
    fun applySync(prefs: SharedPreferences, book: JSONObject): Boolean {
        val profiles = mutableListOf<Profile>()
        var tombstones = mutableMapOf<String, Long>()
        for (name in book.keys().asSequence()) {
            // Entries that are not objects are skipped.
            val entry = book.optJSONObject(name) ?: continue
            val domainsEntry = entry.optJSONObject("domains")
            val appsEntry = entry.optJSONObject("apps")
            val domainsAt = domainsEntry?.optLong("at") ?: 0
            val appsAt = appsEntry?.optLong("at") ?: 0
            val deleted = entry.optLong("deleted_at")
            // Kept when either list is newer than the deletion, e.g. domainsAt 5, appsAt 3,
            // deleted_at 4 keeps the entry. A tombstone-only entry has no lists, so both stamps
            // read 0.
            if (maxOf(domainsAt, appsAt) > deleted) {
                profiles += Profile(name,
                    strings(domainsEntry?.optJSONArray("values"))
                        .map { host(it) }
                        .filter { it.isNotEmpty() }
                        .toSet(),
                    strings(appsEntry?.optJSONArray("values")).toSet(),
                    domainsAt, appsAt)
            } else if (deleted > 0) {
                tombstones[name] = deleted
            }
        }
        // Read raw rather than through active(), because the stored records are about to be
        // replaced by the book's.
        val active = prefs.getString(KEY_ACTIVE, null)
        val activeProfile = profiles.firstOrNull { it.name == active }
        // Replaces every stored record, so local profiles absent from the book are removed. The
        // selection survives only if the book still holds that name.
        write(prefs, profiles, activeProfile?.name, tombstones)
        if (activeProfile == null) return false
        val domains = prefs.getStringSet(KEY_DOMAINS, emptySet())
            ?.toSet() ?: emptySet()
        val apps = prefs.getStringSet(KEY_APPS, emptySet())
            ?.toSet() ?: emptySet()
        // Nothing is written when the live lists already match.
        if (activeProfile.domains == domains &&
            activeProfile.apps == apps
        ) {
            return false
        }
        prefs.edit()
            .putStringSet(KEY_DOMAINS, activeProfile.domains)
            .putStringSet(KEY_APPS, activeProfile.apps)
            .apply()
        return true
    }

    // -- Portable profiles file --------------------------------
    // Both lists per profile, without timestamps or the active
    // selection.

    fun export(prefs: SharedPreferences): String = JSONObject()
        .put("phantom_bypass_profiles", FILE_VERSION)
        .put("profiles", encode(all(prefs), withDates = false))
        .toString(2)

    /** Import profiles from an [export] file, normalizing hosts.
     * Imported profiles replace same-named records and clear their
     * tombstones. The live lists are updated when the active profile
     * was imported. Returns how many profiles arrived. */
    fun import_(prefs: SharedPreferences, json: String): Int {
        val root = JSONObject(json)
        // A missing marker reads as -1, so non-profile JSON is rejected.
        val version = root.optInt("phantom_bypass_profiles", -1)
        if (version != FILE_VERSION) {
            throw IllegalArgumentException(
                "profiles file version $version is not supported",
            )
        }
        val now = System.currentTimeMillis()
        // Stamped with the import time so the imported lists win over older records and tombstones
        // in the next sync.
        val imported = decodeList(root.getJSONArray("profiles"))
            .map { it.copy(domainsAt = now, appsAt = now) }
        val importedNames = imported.map { it.name }.toSet()
        // Read before write(), which keeps the selection as it is.
        val active = active(prefs)
        val merged = all(prefs)
            .filter { it.name !in importedNames } + imported
        val tombstones = deleted(prefs).toMutableMap()
        tombstones.keys.removeAll(importedNames)
        write(prefs, merged, active, tombstones)
        // A file can replace the active profile's lists too.
        if (active != null && active in importedNames) {
            // Reinstalls the live lists from the newly imported record.
            apply(prefs, active)
        }
        return imported.size
    }

    /** Bare host from pasted text: strips scheme, userinfo, path,
     * query, fragment, port, a leading `*.` and outer dots. May
     * return an empty string. */
    fun host(raw: String): String {
        var h = raw.trim().lowercase(Locale.ROOT)
        h = h.substringAfter("://")
        // The path and query are cut before the userinfo, so an '@' in a query cannot shift the
        // host start.
        h = h.takeWhile { it != '/' && it != '?' && it != '#' }
        h = h.substringAfterLast('@') // drop userinfo
        // Port suffix, but IPv6 literals have many colons — keep
        // those intact rather than truncating at the first one.
        val colon = h.indexOf(':')
        // Exactly one colon is treated as a port: "host:443" becomes "host".
        if (colon >= 0 && h.lastIndexOf(':') == colon) {
            h = h.substring(0, colon)
        }
        h = h.removePrefix("*.").trim('.')
        return h
    }

    private fun encode(
        profiles: List<Profile>,
        withDates: Boolean = true,
    ): JSONArray {
        val array = JSONArray()
        for (profile in profiles) {
            val entry = JSONObject()
                .put("name", profile.name)
                .put("domains", JSONArray(profile.domains.toList()))
                .put("apps", JSONArray(profile.apps.toList()))
            if (withDates) {
                // Per-list timestamps, left out of the portable file.
                entry.put("domains_at", profile.domainsAt)
                    .put("apps_at", profile.appsAt)
            }
            array.put(entry)
        }
        return array
    }

    private fun decode(raw: String?): List<Profile> {
        if (raw.isNullOrEmpty()) return emptyList()
        return try {
            decodeList(JSONArray(raw))
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun decodeList(array: JSONArray): List<Profile> {
        // With duplicate names the last entry wins and keeps the first one's position.
        val decoded = LinkedHashMap<String, Profile>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            // Names are trimmed, and entries with blank names are skipped.
            val name = entry.optString("name").trim()
                .ifEmpty { continue }
            // Hosts are normalized here, which also covers imports.
            val domains = strings(entry.optJSONArray("domains"))
                .map { host(it) }
                .filter { it.isNotEmpty() }
                .toSet()
            decoded[name] = Profile(name, domains,
                strings(entry.optJSONArray("apps")).toSet(),
                entry.optLong("domains_at"),
                entry.optLong("apps_at"))
        }
        return decoded.values.toList()
    }

    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length())
            .map { array.optString(it).trim() }
            .filter { it.isNotEmpty() }
    }

    private fun write(
        prefs: SharedPreferences,
        profiles: List<Profile>,
        active: String?,
        deleted: Map<String, Long> = deleted(prefs),
    ) {
        val editor = prefs.edit()
        // Empty collections remove the key instead of storing "{}" or "[]". decode() treats a
        // missing key as empty.
        if (deleted.isEmpty()) {
            editor.remove(KEY_DELETED)
        } else {
            editor.putString(KEY_DELETED, JSONObject(deleted).toString())
        }
        if (profiles.isEmpty()) {
            editor.remove(KEY_PROFILES)
        } else {
            editor.putString(KEY_PROFILES, encode(profiles).toString())
        }
        if (active == null) {
            editor.remove(KEY_ACTIVE)
        } else {
            editor.putString(KEY_ACTIVE, active)
        }
        editor.apply()
    }
}
