/*
 * Requests the /config endpoint once, then, only when no token is given, polls again until a 2xx
 * reply arrives.
 */
package ip.alexe.phantomtunnel

/** GET the VPN config; retries while there is no bearer token. */
suspend fun Http.getVpnConfig(
    activity: LoginActivity,
    baseUrl: String,
    token: String?,
    skipVerify: Boolean,
): Pair<Int, String> {
    val url = "$baseUrl/config"
    val headers =
        if (!token.isNullOrBlank()) {
            mapOf("Authorization" to "Bearer $token")
        } else {
            emptyMap()
        }
    var out = Http.getRaw(url, headers, skipVerify)
    var attempt = 0
    // At most 14 retries two seconds apart, so 15 requests and about 28 s of sleeping.
    while (out.first !in 200..299 && (token.isNullOrBlank()) && attempt < 14) {
        attempt++
        Thread.sleep(2000)
        out = Http.getRaw(url, headers, skipVerify)
    }
    return out
}
