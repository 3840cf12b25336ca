package ip.alexe.phantomtunnel

import org.json.JSONObject

// Delete the account via the v2 auth route, with a fallback to the legacy
// bearer-token route. Throws HttpException on failure so the caller can show it.
internal suspend fun MainActivity.deleteAccountRequest(token: String) {
    // Missing server or proxy-port prefs become empty strings rather than null.
    val authBase = SessionAuth.authBaseUrl(
        prefs.getString("server", "").orEmpty(),
        prefs.getString("auth_proxy_port", "").orEmpty())
    // The v2 route gets an explicit confirm body and no Authorization header; the legacy route
    // gets only the bearer token.
    val body = JSONObject().put("confirm", "delete")
    try {
        Http.delete("$authBase/auth/v2/account", emptyMap(), Dist.tlsSkip(prefs), body)
    } catch (e: Http.HttpException) {
        // Only fall back when the v2 route is missing (404) or did not take the
        // request (401); any other answer surfaces as-is. Without a token the
        // legacy route cannot be used either.
        if (e.code != 404 && e.code != 401) throw e
        if (token.isBlank()) throw e
        Http.delete("$authBase/auth/account", mapOf("Authorization" to "Bearer $token"), Dist.tlsSkip(prefs))
    }
}
