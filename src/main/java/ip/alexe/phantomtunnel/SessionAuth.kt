package ip.alexe.phantomtunnel

/** Server/auth URL construction and authentication-failure classification. No Android types. */
object SessionAuth {

    /** `true` when the server explicitly declares the access as revoked. */
    fun isAccessRevoked(text: String?): Boolean =
        (text ?: "").lowercase().contains("access revoked")

    /** `true` when the server explicitly declares this device as revoked. */
    fun isDeviceRevoked(text: String?): Boolean =
        (text ?: "").lowercase().contains("device revoked")

    /** `true` when the server log indicates the VPN entitlement has expired. */
    fun isEntitlementExpired(logText: String?): Boolean =
        (logText ?: "").lowercase().contains("vpn entitlement expired")

    /** `true` only for definitive server-side auth rejections, not transport errors. */
    fun isFatalAuthFailure(text: String?): Boolean {
        // Null is treated as empty, so it never matches; lowercasing makes every check
        // case-insensitive.
        val l = (text ?: "").lowercase()
        return l.contains("auth_err") ||
            l.contains("authentication rejected") ||
            l.contains("invalid or expired token") ||
            l.contains("token expired")
    }

    /** `true` for an HTTP 401 status. */
    fun isUnauthorizedStatus(code: Int): Boolean = code == 401

    /** `true` when the message reports the server as full. */
    fun isServerFull(text: String?): Boolean =
        (text ?: "").lowercase().contains("server full")

    fun authBaseUrl(server: String, authProxyPort: String): String {
        val hostPort = server.trim()
            .substringAfter("://", server.trim())
            .trim().trimEnd('/').substringBefore(":")
        val port = authProxyPort.trim().ifEmpty { "8445" }
        return "https://$hostPort:$port"
    }

    fun portOf(server: String): String {
        val s = server.trim().substringAfter("://", server.trim())
        return if (':' in s) s.substringAfterLast(':') else ""
    }

    fun joinAddress(entered: String, tunnelPort: String, authProxyPort: String): String {
        val s = entered.trim().substringAfter("://", entered.trim()).trimEnd('/')
        if (s.isEmpty()) return ""
        val tp = authProxyPort.ifEmpty { "8445" }
        val xp = tunnelPort.ifEmpty { "8446" }

        if (':' !in s) {
            // With no port given, the auth proxy port is appended: "host" becomes "host:8445".
            return "$s:$tp"
        } else {
            val host = s.substringBeforeLast(':')
            val port = s.substringAfterLast(':')
            // The tunnel port is swapped for the auth proxy port, so "host:8446" becomes
            // "host:8445", while "host:9000" is kept as entered.
            return if (port.isEmpty() || port == xp) "$host:$tp" else s
        }
    }

    fun joinHost(server: String, authProxyPort: String): String =
        authBaseUrl(server, authProxyPort).removePrefix("https://").removePrefix("http://") 

    suspend fun storedTokenIsExpired(
        server: String,
        authProxyPort: String,
        pinServerCert: Boolean,
        token: String,
    ): Boolean = try {
        val url = "${authBaseUrl(server, authProxyPort)}/config"
        val (status, _) = Http.getRaw(url, mapOf("Authorization" to "Bearer $token"), pinServerCert)
        isUnauthorizedStatus(status)
    } catch (_: Exception) {
        false
    }
}
