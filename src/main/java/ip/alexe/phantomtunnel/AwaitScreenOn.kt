/*
 * Suspends until the service's screenOn flow yields true, so the result is always true.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.first

suspend fun VpnTunnelService.awaitScreenOn(): Boolean = screenOn.first { it }
