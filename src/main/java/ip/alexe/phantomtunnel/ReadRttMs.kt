/*
 * Reads the session's rttMs value, or returns 0.0 if the session throws an Exception.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun readRttMs(tunnelSession: TunnelSession): Double =
    try { tunnelSession.rttMs() } catch (e: Exception) { 0.0 }
