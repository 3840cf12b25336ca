/*
 * Shares a tunnel interface's traffic with a hotspot interface by running iptables scripts through
 * su. A caller can check root with hasRoot, find the tunnel by its gateway address with
 * findTunInterface, and pick a hotspot name from listCandidateApInterfaces. enable then sets up a
 * NAT chain with MASQUERADE plus two FORWARD rules, and disable removes them. The two methods
 * share SharedPreferences keys holding the last applied tun/AP pair, so the FORWARD rules can be
 * deleted later. isActive reports whether the NAT chain exists.
 */
package ip.alexe.phantomtunnel.hotspotroute

import android.content.Context
import android.util.Log
import java.util.regex.Pattern

object HotspotRouter {

    private const val TAG = "HotspotRouter"
    private const val NAT_CHAIN = "phantom_hotspot"

    private const val PREFS = "pt_prefs"
    private const val KEY_LAST_TUN = "hotspot_route_last_tun"
    private const val KEY_LAST_AP = "hotspot_route_last_ap"

    /**
     * Allows 1–15 letters, digits, dots, underscores or hyphens; enable and disable check names
     * against it before putting them into shell text.
     */
    private val ifaceNameRe = Regex("^[A-Za-z0-9._-]{1,15}$")

    fun hasRoot(): Boolean {
        val r = sh("id -u")
        // Root counts only when su exits with code 0 and id -u prints 0.
        return r.ok && r.output.trim() == "0"
    }

    fun findTunInterface(gatewayIp: String): String? {
        if (gatewayIp.isBlank()) return null
        val r = sh("ip -4 -o addr show")
        if (!r.ok) return null
        val pat = Pattern.compile("inet " + Pattern.quote(gatewayIp) + "(?:/|\\s|\$)")
        val line = r.output.lineSequence().firstOrNull { pat.matcher(it).find() } ?: return null
        val tok = line.trim().split(Regex("\\s+"))
        val iface = tok.getOrNull(1) ?: return null
        return iface.takeIf { isValidIfaceName(it) }
    }

    fun listCandidateApInterfaces(): List<String> {
        val r = sh("ip -o link show up")
        if (!r.ok) return emptyList()
        // A name is kept if it is in this set or starts with "ap", so "ap1" passes but "wlan0"
        // does not.
        val known = setOf("ap0", "wlan1", "swlan0", "softap0")
        return r.output.lineSequence()
            .mapNotNull { line ->
                // line format: "N: name: <FLAGS> mtu ..."
                val name = line.substringAfter(": ", "").substringBefore(":").trim()
                if (name.isBlank()) null else name
            }
            .filter { it in known || it.startsWith("ap") }
            .toList()
    }

    /**
     * Listing a missing chain fails, so this is true only while the chain exists; disable deletes
     * it with -X.
     */
    fun isActive(): Boolean = sh("iptables -t nat -L $NAT_CHAIN -n").ok

    data class ShellResult(val ok: Boolean, val output: String)

    fun enable(context: Context, tunIface: String, apIface: String): ShellResult {
        if (!isValidIfaceName(tunIface) || !isValidIfaceName(apIface)) {
            return ShellResult(false, "invalid interface name (tun=$tunIface, ap=$apIface)")
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prevTun = prefs.getString(KEY_LAST_TUN, null)
        val prevAp = prefs.getString(KEY_LAST_AP, null)

        /**
         * Commands are joined with "; ", so each one runs even when an earlier one fails, and the
         * exit status comes from the last command.
         */
        val script = buildString {
            // iface can move between toggles — drop stale rules first so we don't
            // accumulate one accept-pair per historical TUN/AP combo
            if (prevTun != null && prevAp != null && (prevTun != tunIface || prevAp != apIface)) {
                append("iptables -D FORWARD -i $prevAp -o $prevTun -j ACCEPT 2>/dev/null; ")
                append("iptables -D FORWARD -i $prevTun -o $prevAp -m state --state RELATED,ESTABLISHED -j ACCEPT 2>/dev/null; ")
            }
            // NAT chain — flush first so re-apply is idempotent
            append("iptables -t nat -N $NAT_CHAIN 2>/dev/null; iptables -t nat -F $NAT_CHAIN; ")
            // single MASQUERADE that carries all outgoing TUN traffic
            append("iptables -t nat -A $NAT_CHAIN -o $tunIface -j MASQUERADE; ")
            // jump in from POSTROUTING — idempotent via -C check
            append("iptables -t nat -C POSTROUTING -j $NAT_CHAIN 2>/dev/null || iptables -t nat -I POSTROUTING 1 -j $NAT_CHAIN; ")
            // forward AP -> TUN and back
            append("iptables -C FORWARD -i $apIface -o $tunIface -j ACCEPT 2>/dev/null || iptables -I FORWARD 1 -i $apIface -o $tunIface -j ACCEPT; ")
            // Inserting at position 1 puts these rules ahead of any FORWARD rules already in the
            // chain.
            append("iptables -C FORWARD -i $tunIface -o $apIface -m state --state RELATED,ESTABLISHED -j ACCEPT 2>/dev/null || iptables -I FORWARD 1 -i $tunIface -o $apIface -m state --state RELATED,ESTABLISHED -j ACCEPT; ")
            // disable tether offload
            append("settings put global tether_offload_disabled 1 2>/dev/null")
        }
        val r = sh(script)
        Log.i(TAG, "enable(tun=$tunIface, ap=$apIface) -> ok=${r.ok} ${r.output}")
        /**
         * The pair is saved only on success, so later stale-rule cleanup and disable target what
         * was last applied.
         */
        if (r.ok) {
            prefs.edit()
                .putString(KEY_LAST_TUN, tunIface)
                .putString(KEY_LAST_AP, apIface)
                .apply()
        }
        return r
    }

    fun disable(context: Context): ShellResult {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored name that fails validation becomes null, which skips the FORWARD deletions.
        val tun = prefs.getString(KEY_LAST_TUN, null)?.takeIf { isValidIfaceName(it) }
        val ap  = prefs.getString(KEY_LAST_AP, null)?.takeIf { isValidIfaceName(it) }

        val script = buildString {
            if (tun != null && ap != null) {
                append("iptables -D FORWARD -i $ap -o $tun -j ACCEPT 2>/dev/null; ")
                append("iptables -D FORWARD -i $tun -o $ap -m state --state RELATED,ESTABLISHED -j ACCEPT 2>/dev/null; ")
            }
            // The POSTROUTING jump is removed before the flush and -X, because iptables refuses to
            // delete a chain that is still referenced.
            append("iptables -t nat -D POSTROUTING -j $NAT_CHAIN 2>/dev/null; ")
            append("iptables -t nat -F $NAT_CHAIN 2>/dev/null; ")
            append("iptables -t nat -X $NAT_CHAIN 2>/dev/null")
            // tether_offload_disabled left as-is
        }
        val r = sh(script)
        Log.i(TAG, "disable() -> ok=${r.ok} ${r.output}")
        // The pair is cleared even if the script failed.
        prefs.edit().remove(KEY_LAST_TUN).remove(KEY_LAST_AP).apply()
        return r
    }

    fun isValidIfaceName(name: String): Boolean = ifaceNameRe.matches(name)

    private fun sh(script: String): ShellResult {
        return try {
            // stderr is merged into stdout, and output is read to the end before waitFor, so the
            // child cannot stall on a full pipe.
            val p = ProcessBuilder("su", "-c", script)
                .redirectErrorStream(true)
                .start()
            val out = p.inputStream.bufferedReader().readText()
            val code = p.waitFor()
            ShellResult(code == 0, out.trim())
        } catch (e: Exception) {
            // Any exception, such as a missing su binary, becomes a failed result carrying its
            // message.
            ShellResult(false, e.message ?: "su exec failed")
        }
    }
}
