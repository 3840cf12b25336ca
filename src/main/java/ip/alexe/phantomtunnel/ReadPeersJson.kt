/*
 * Reads the session's peers JSON, or returns an empty JSON array on any Exception.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun readPeersJson(tunnelSession: TunnelSession): String =
    try { tunnelSession.peersJSON() } catch (e: Exception) { "[]" }
