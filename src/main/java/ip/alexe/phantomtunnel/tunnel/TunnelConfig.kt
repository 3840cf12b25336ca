package ip.alexe.phantomtunnel.tunnel

/**
 * Конфигурация туннеля.
 *
 * Reality-параметры и transport имеют значения по умолчанию.
 */
data class TunnelConfig(
    val server: String,                          // "host:port"
    val keyHex: String,
    val token: String = "",
    val deviceKeyHex: String = "",
    val keyFirst: Boolean = true,
    /** Порт TLS auth-proxy на хосте сервера. Пусто → `8445`. */
    val authProxyPort: String = "",
    val networkId: String = "",
    // ── Transport ───────────────────────────────────────────────────────
    val transport: String = "reality",
    val wsPath: String = "/vpn",                 // websocket
    // ── Obfuscation ─────────────────────────────────────────────────────
    val obfs: String = "none",
    // ── Transport-level TLS ─────────────────────────────────────────────
    val tls: Boolean = false,
    /** true → не проверять сертификат сервера. */
    val tlsSkipVerify: Boolean = false,
    // ── Reality ─────────────────────────────────────────────────────────
    val realityPublicKey: String = "jEq5-FCIFGQU0GW0vgq_bt0MaWzGBPhYOWfrbssWiHA",
    val realityShortID: String = "<reality-short-id>",
    val realityServerName: String = "addons.mozilla.org",
    val realityFingerprint: String = "chrome",
    // ── Behavior ────────────────────────────────────────────────────────
    val killSwitch: Boolean = false,
    val blockTrackers: Boolean = true,
    val powerSave: Boolean = false,
    val bypassDomains: List<String> = emptyList(),
    val excludedApps: List<String> = emptyList(),
    val extraNetworkIds: String = "",
) {
    /** Auth-proxy порт с дефолтом. */
    fun effectiveAuthProxyPort(): String = authProxyPort.trim().ifEmpty { "8445" }

    /** auth-proxy base URL — строится из хоста [server] + [effectiveAuthProxyPort].
     *  Пусто — если нет хоста. */
    val authURL: String get() {
        var s = server.trim()
        if (s.isEmpty()) return ""
        // A scheme prefix is stripped before the port is cut, so the colon in "://" is never
        // mistaken for the port separator.
        val scheme = s.indexOf("://")
        if (scheme >= 0) s = s.substring(scheme + 3)
        // The last colon is taken as the port separator, so "host:9999" becomes "host". With no
        // colon, the whole string counts as the host.
        val colon = s.lastIndexOf(":")
        if (colon >= 0) s = s.substring(0, colon)
        // Input like ":9999" leaves no host, and then no URL is built.
        if (s.isEmpty()) return ""
        return "https://$s:${effectiveAuthProxyPort()}"
    }

    /** Чат-URL на auth-proxy. */
    val chatURL: String get() = if (authURL.isEmpty()) "" else "$authURL/chat"

    /** Host из "host:port". */
    val serverHost: String get() = server.substringBefore(":")
    /** Port из "host:port", по умолчанию 9999. */
    val serverPort: Int get() = server.let { it.lastIndexOf(":").takeUnless { i -> i == -1 }?.let { i -> it.substring(i + 1) } ?: it }.toIntOrNull() ?: 9999
}
