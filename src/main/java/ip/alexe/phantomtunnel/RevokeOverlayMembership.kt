package ip.alexe.phantomtunnel

import org.json.JSONObject

// Best-effort: ask the server to drop this device's membership. Failures are ignored.
internal suspend fun revokeOverlayMembership(server: String, body: JSONObject) {
    // Every exception is swallowed, so the caller carries on whatever happens.
    try { Http.postJson("https://$server/join/leave", body) } catch (e: Exception) {}
}
