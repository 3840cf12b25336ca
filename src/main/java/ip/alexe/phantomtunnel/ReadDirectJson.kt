/*
 * Reads the session's direct JSON, or returns an empty JSON object on any Exception.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun readDirectJson(tunnelSession: TunnelSession): String =
    try { tunnelSession.directJSON() } catch (e: Exception) { "{}" }
