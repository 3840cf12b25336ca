package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import org.json.JSONArray

object ProfileStore {
    private const val PREFS_NAME = "pt_profiles"
    private const val KEY_PROFILES = "profiles"
    private fun persist(ctx: Context, list: List<Profile>) {
        val arr = JSONArray().apply { list.forEach { put(it.toJson()) } }
        prefs(ctx).edit().putString(KEY_PROFILES, arr.toString()).apply()
    }
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    fun list(ctx: Context): List<Profile> {
        // Absent or unparsable stored JSON yields an empty list, not an error; an entry that is
        // not an object is skipped, so saving or deleting keeps the others.
        val raw = prefs(ctx).getString(KEY_PROFILES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Profile::fromJson) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Matching id replaces the entry in place, keeping its position; otherwise the profile is
     * appended.
     */
    fun save(ctx: Context, profile: Profile) {
        val cur = list(ctx).toMutableList()
        val idx = cur.indexOfFirst { it.id == profile.id }
        if (idx >= 0) cur[idx] = profile else cur.add(profile)
        persist(ctx, cur)
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites it.
     */
    fun delete(ctx: Context, id: String) {
        persist(ctx, list(ctx).filter { it.id != id })
    }

    fun generateId(): String = UUID.randomUUID().toString()
}
