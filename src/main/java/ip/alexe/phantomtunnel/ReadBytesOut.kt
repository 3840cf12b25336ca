/*
 * Returns the session's outbound byte count, and any exception reaches the caller.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun readBytesOut(tunnelSession: TunnelSession): Long =
    tunnelSession.bytesOut()
