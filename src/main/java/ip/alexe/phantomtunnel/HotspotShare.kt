/*
 * Keeps hotspot-sharing settings in the "pt_prefs" preferences and finds the device's hotspot LAN
 * addresses. current reads the port, user and password with fallbacks, and it creates and saves a
 * random password whenever none is stored, so reading settings can also write them. settings
 * returns those values only while the enabled flag is on. hotspotAddresses combines
 * ConnectivityManager's interface names with the JVM interface list, keeping only addresses on
 * interfaces that no known network uses.
 */
package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

/**
 * Hotspot sharing settings (port, user, generated password) and the
 * hotspot's LAN addresses.
 */
object HotspotShare {

    // Unambiguous alphabet (no 0/o/1/l), easy to type by hand.
    private const val ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"
    const val DEFAULT_PORT = 1080
    const val DEFAULT_USER = "phantom"
    private const val KEY_ENABLED = "hotspot_share_enabled"
    private const val KEY_PASS = "hotspot_share_pass"
    private const val KEY_PORT = "hotspot_share_port"
    private const val KEY_USER = "hotspot_share_user"

    data class Settings(val port: Int, val user: String, val pass: String)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)

    /** Persist + return current settings, generating a password on
     *  first use so the UI always has something to show. */
    fun current(context: Context): Settings {
        val p = prefs(context)
        var pass = p.getString(KEY_PASS, "").orEmpty()
        /**
         * A missing or empty stored password triggers newPassword, which also saves it, so later
         * calls return that same value.
         */
        if (pass.isEmpty()) pass = newPassword(context)
        /**
         * An empty stored user name falls back to DEFAULT_USER, while the port falls back to 1080
         * only when no port key exists at all.
         */
        return Settings(
            port = p.getInt(KEY_PORT, DEFAULT_PORT),
            user = p.getString(KEY_USER, "").orEmpty()
                .ifEmpty { DEFAULT_USER },
            pass = pass,
        )
    }

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    fun newPassword(context: Context): String {
        val rng = SecureRandom()
        // Ten picks from the 32-character alphabet give 32^10, about 1.1e15, possible passwords,
        // and nextInt's bound keeps every index inside the alphabet.
        val pass = (1..10).map { ALPHABET[rng.nextInt(ALPHABET.length)] }
            .joinToString("")
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so an immediate call to current returns this password.
        prefs(context).edit().putString(KEY_PASS, pass).apply()
        return pass
    }

    /**
     * Current settings when sharing is enabled, otherwise null.
     */
    fun settings(context: Context): Settings? {
        if (!enabled(context)) return null
        return current(context)
    }

    data class State(
        val running: Boolean,
        val clients: Int,
        val error: String,
    )

    /**
     * LAN address(es) of the hotspot. Interfaces that
     * `ConnectivityManager` lists as networks (uplinks, the tunnel) are
     * skipped, as are `tun*` and `rmnet*` names; what remains is
     * reduced to up, non-loopback, site-local IPv4 addresses.
     * Best-effort; returns empty when nothing matches.
     */
    fun hotspotAddresses(context: Context): List<String> {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        /**
         * Networks whose link properties are null contribute no name, so interfaces behind them
         * are not excluded by this set.
         */
        val networkIfaces = cm.allNetworks.mapNotNull { net ->
            cm.getLinkProperties(net)?.interfaceName
        }.toSet()
        val interfaces: List<NetworkInterface> = try {
            NetworkInterface.getNetworkInterfaces()?.let {
                Collections.list(it)
            } ?: emptyList()
        } catch (_: Exception) {
            // Enumeration is best-effort.
            emptyList()
        }
        /**
         * isUp and isLoopback can throw a SocketException, and runCatching treats such interfaces
         * as down instead of failing the whole lookup.
         */
        return interfaces
            .filter { iface ->
                runCatching { iface.isUp && !iface.isLoopback }
                    .getOrDefault(false)
            }
            .filter { iface ->
                iface.name !in networkIfaces &&
                    !iface.name.startsWith("tun") &&
                    !iface.name.startsWith("rmnet")
            }
            .flatMap { iface -> Collections.list(iface.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .map { it.hostAddress.orEmpty() }
            .filter { it.isNotEmpty() }
            .distinct()
    }
}
