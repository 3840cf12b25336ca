package ip.alexe.phantomtunnel

import org.json.JSONObject

// Fetches a console device ticket from the auth server.
// Returns an empty string on any error so the caller can still open the console.
internal suspend fun MainActivity.fetchConsoleTicket(): String {
    return try {
        val base = SessionAuth.authBaseUrl(
            prefs.getString("server", "").orEmpty(),
            prefs.getString("auth_proxy_port", "").orEmpty())
        // The body is an empty JSON object and only an Accept header is sent.
        val resp = Http.postJson("$base/v1/console/device-ticket", JSONObject(),
            mapOf("Accept" to "application/json"), Dist.tlsSkip(prefs))
        // optString gives an empty string when there is no ticket, which matches the error path.
        resp.optString("ticket")
    } catch (e: Exception) {
        android.util.Log.w("MainActivity", "console ticket: ${e.message}")
        ""
    }
}
