package ip.alexe.phantomtunnel.veil

import android.content.Context
import android.content.SharedPreferences

/**
 * VeilSettings — the curtain preferences: the chosen style, whether the edge
 * gesture was used, and the counters for the edge and menu hints.
 */
object VeilSettings {
    private const val PREFS = "veil"
    private const val KEY_STYLE = "style"
    private const val KEY_HINTS = "edge_hints_left"
    private const val KEY_EDGE_USED = "edge_used"

    /** How many edge hints are given. */
    const val HINTS = 3

    private const val KEY_MENU_HINTS = "menu_hints_left"

    /** How many menu hints are given. */
    const val MENU_HINTS = 5

    /** Takes one menu hint; false once the edge was used or the counter is spent. */
    fun takeMenuHint(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the edge gesture is recorded, menu hints stop, whatever the counter holds.
        if (p.getBoolean(KEY_EDGE_USED, false)) return false
        // A missing key counts as the full allowance, so the first call returns true and stores
        // MENU_HINTS − 1.
        val left = p.getInt(KEY_MENU_HINTS, MENU_HINTS)
        if (left <= 0) return false
        p.edit().putInt(KEY_MENU_HINTS, left - 1).apply()
        return true
    }

    /** The chosen veil style, or null if none is stored. */
    fun style(context: Context): VeilStyle? {
        val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_STYLE, null)
        return VeilStyles.byId(id)
    }

    fun set(context: Context, style: VeilStyle?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply { if (style == null) remove(KEY_STYLE) else putString(KEY_STYLE, style.id) }
            .apply()
    }

    /** Takes one edge hint; false once the counter is spent. */
    fun takeHint(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val left = p.getInt(KEY_HINTS, HINTS)
        if (left <= 0) return false
        p.edit().putInt(KEY_HINTS, left - 1).apply()
        return true
    }

    /** Records that the edge gesture was used. */
    fun markEdgeUsed(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_EDGE_USED, true).apply()
    }

    /** Re-arms the edge hints. */
    fun resetHints(context: Context) {
        // Removing the key makes the next read fall back to HINTS. The menu counter and the
        // edge-used flag are not touched.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_HINTS).apply()
    }
}
