/*
 * Disconnects the session and swallows any Exception, so the caller never sees a failure.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun disconnectSession(session: TunnelSession) {
    try { session.disconnect() } catch (e: Exception) {}
}
