package ip.alexe.phantomtunnel

/** GET the VPN config; retries while there is no bearer token. */
private suspend fun fetchVpnConfigRequest(
    token: String?,
    baseUrl: String,
    activity: LoginActivity,
): Pair<String, Int> {
    val url = "$baseUrl/config"
    val headers =
        if (!token.isNullOrBlank()) {
            mapOf("Authorization" to "Bearer $token")
        } else {
            emptyMap()
        }
    var out = Http.getRaw(url, headers, activity.authTlsSkipVerify())
    var attempt = 0
    while (out.second !in 200..299 && (token.isNullOrBlank()) && attempt < 14) {
        attempt++
        Thread.sleep(2000)
        out = Http.getRaw(url, headers, activity.authTlsSkipVerify())
    }
    return out
}
