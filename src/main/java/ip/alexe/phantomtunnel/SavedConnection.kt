/*
 * Turns the plain preference file and secrets from a caller-supplied lookup into a TunnelConfig.
 * Choice settings are stored as integer indexes into TRANSPORTS, OBFS_MODES and
 * REALITY_FINGERPRINTS, and each reader falls back to a fixed name when the index is out of range.
 * The Context overload of config passes SecurePrefs as the lookup, while the other overload
 * accepts any lookup function.
 */
package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import ip.alexe.phantomtunnel.tunnel.TunnelConfig

/** Читает из SharedPreferences последнее сохранённое подключение и строит [TunnelConfig].
 *  Секреты (ключ, токен, ключ устройства) читаются из шифрованного SecurePrefs. */
object SavedConnection {

    /**
     * The position of each name is what is stored under "transport", so reordering or inserting
     * entries changes the meaning of settings already saved.
     */
    val TRANSPORTS = listOf("tcp", "ws", "http2", "quic", "quic+tcp", "reality")
    val OBFS_MODES = listOf("none", "padding", "adaptive", "noise")
    /**
     * Index into TRANSPORTS: 5 selects "reality", the last entry.
     */
    const val DEFAULT_TRANSPORT = 5 // по умолчанию REALITY

    /** Публичные параметры REALITY по умолчанию. */
    const val DEFAULT_REALITY_PUBLIC_KEY = "jEq5-FCIFGQU0GW0vgq_bt0MaWzGBPhYOWfrbssWiHA"
    const val DEFAULT_REALITY_SHORT_ID = "3bea9ffdea402352"
    const val DEFAULT_REALITY_SERVER_NAME = "addons.mozilla.org"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)

    fun server(p: SharedPreferences): String = p.getString("server", "")?.trim().orEmpty()
    /**
     * When no flag is stored, TLS defaults to on only if the server ends in ":443". For example,
     * "host:443" gives true and "host:8443" gives false.
     */
    fun tls(p: SharedPreferences): Boolean = p.getBoolean("tls", server(p).endsWith(":443"))

    /** Сетевой id из настроек; пусто, если не задан. */
    fun networkId(p: SharedPreferences): String = p.getString("network_id", "") ?: ""

    /**
     * A stored index outside the list, such as 9, yields "reality" instead of throwing.
     */
    fun transport(p: SharedPreferences): String =
        TRANSPORTS.getOrElse(p.getInt("transport", DEFAULT_TRANSPORT)) { "reality" }

    fun obfs(p: SharedPreferences): String =
        OBFS_MODES.getOrElse(p.getInt("obfs", 0)) { "none" }

    fun realityFingerprint(p: SharedPreferences): String =
        REALITY_FINGERPRINTS.getOrElse(p.getInt("reality_fingerprint", 0)) { "chrome" }

    /** Собирает конфиг активного устройства. null, если сохранённых server/key нет. */
    fun config(ctx: Context): TunnelConfig? {
        val p = prefs(ctx)
        return config(p) { SecurePrefs.getString(ctx, it) }
    }

    /**
     * Returns null unless both the trimmed server and the trimmed active_key are non-empty.
     * keyFirst is false only when key_first is stored as false and key_session is not true.
     */
    fun config(p: SharedPreferences, secret: (String) -> String): TunnelConfig? {
        val server = server(p)
        val key = secret("active_key").trim()
        if (server.isEmpty() || key.isEmpty()) return null
        val networkId = networkId(p)
        return TunnelConfig(
            server = server,
            keyHex = key,
            token = secret("active_token").trim(),
            deviceKeyHex = secret("active_device_key"),
            // включено по умолчанию; флаг key_session тоже его включает
            keyFirst = p.getBoolean("key_first", true) || p.getBoolean("key_session", false),
            authProxyPort = p.getString("auth_proxy_port", "")?.trim() ?: "",
            networkId = networkId,
            transport = transport(p),
            obfs = obfs(p),
            tls = tls(p),
            tlsSkipVerify = Dist.tlsSkip(p),
            realityPublicKey = p.getStringOrDefault("reality_public_key", DEFAULT_REALITY_PUBLIC_KEY).trim(),
            realityShortID = p.getStringOrDefault("reality_short_id", DEFAULT_REALITY_SHORT_ID).trim(),
            realityServerName = p.getStringOrDefault("reality_server_name", DEFAULT_REALITY_SERVER_NAME).trim(),
            realityFingerprint = realityFingerprint(p),
            killSwitch = p.getBoolean("kill_switch", false),
            blockTrackers = p.getBoolean("block_trackers", true),
            powerSave = p.getBoolean("power_save", false),
            bypassDomains = Dist.bypassDomains(p.getStringSet("bypass_domains", emptySet())),
            excludedApps = p.getStringSet("excluded_apps", emptySet())?.toList() ?: emptyList(),
            extraNetworkIds = extraNetworkIdsFlag(p, networkId),
        )
    }

    /**
     * Stored reality_fingerprint values index this list, and an unknown index falls back to
     * "chrome" in realityFingerprint.
     */
    val REALITY_FINGERPRINTS = listOf("chrome", "firefox", "safari")
}
