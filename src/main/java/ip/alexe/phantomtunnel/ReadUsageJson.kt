/*
 * Reads the session's usage JSON, or returns an empty string on any Exception.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun readUsageJson(tunnelSession: TunnelSession): String =
    try { tunnelSession.usageJSON() } catch (e: Exception) { "" }
