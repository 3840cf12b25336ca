/*
 * Returns the session's inbound byte count, and any exception reaches the caller.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TunnelSession

suspend fun readBytesIn(tunnelSession: TunnelSession): Long =
    tunnelSession.bytesIn()
