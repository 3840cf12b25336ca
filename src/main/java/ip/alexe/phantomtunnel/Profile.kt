/*
 * Holds the settings of one saved tunnel connection, turns them into a TunnelConfig for the tunnel
 * code, and round-trips them through JSON. toJson writes each field under its own property name
 * and fromJson reads those same names back, so a new field must be added to both. Keys missing on
 * read get defaults instead of failing.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.tunnel.TunnelConfig

import org.json.JSONObject

data class Profile(
    val id: String,
    val name: String,
    val server: String,
    val keyHex: String,
    val token: String,
    val authProxyPort: String = "",
    val networkId: String,
    val transport: String,
    val obfs: String,
    val tls: Boolean,
    val tlsSkipVerify: Boolean,
    val realityPublicKey: String = "",
    val realityShortID: String = "",
    val realityServerName: String = "",
    val realityFingerprint: String = "",
) {
    /**
     * Every field is passed through except id and name, which the tunnel configuration does not
     * receive.
     */
    fun toConfig(): TunnelConfig = TunnelConfig(
        server = server, keyHex = keyHex, token = token,
        authProxyPort = authProxyPort, networkId = networkId, transport = transport,
        obfs = obfs, tls = tls, tlsSkipVerify = tlsSkipVerify,
        realityPublicKey = realityPublicKey, realityShortID = realityShortID,
        realityServerName = realityServerName, realityFingerprint = realityFingerprint,
    )

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("server", server)
        .put("keyHex", keyHex).put("token", token)
        .put("authProxyPort", authProxyPort)
        .put("networkId", networkId)
        .put("transport", transport).put("obfs", obfs)
        .put("tls", tls).put("tlsSkipVerify", tlsSkipVerify)
        .put("realityPublicKey", realityPublicKey)
        .put("realityShortID", realityShortID)
        .put("realityServerName", realityServerName)
        .put("realityFingerprint", realityFingerprint)

    companion object {
        // Missing keys fall back to defaults: transport becomes tcp, obfs becomes none, tls flags
        // become false and the other strings become empty. A missing id becomes the current
        // System.nanoTime() digits, so an entry stored without an id gets a different id each time
        // it is read.
        fun fromJson(j: JSONObject): Profile = Profile(
            id = j.optString("id", System.nanoTime().toString()),
            name = j.optString("name", "Unnamed"),
            server = j.optString("server", ""),
            keyHex = j.optString("keyHex", ""),
            token = j.optString("token", ""),
            authProxyPort = j.optString("authProxyPort", ""),
            networkId = j.optString("networkId", ""),
            transport = j.optString("transport", "tcp"),
            obfs = j.optString("obfs", "none"),
            tls = j.optBoolean("tls", false),
            tlsSkipVerify = j.optBoolean("tlsSkipVerify", false),
            realityPublicKey = j.optString("realityPublicKey", ""),
            realityShortID = j.optString("realityShortID", ""),
            realityServerName = j.optString("realityServerName", ""),
            realityFingerprint = j.optString("realityFingerprint", ""),
        )
    }
}
