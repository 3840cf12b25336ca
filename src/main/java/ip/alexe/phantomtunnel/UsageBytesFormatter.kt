/*
 * Exposes the tunnel service's byte formatting as a reusable (Long) -> String function.
 */
package ip.alexe.phantomtunnel

internal object UsageBytesFormatter : (Long) -> String {
    override fun invoke(bytes: Long): String = VpnTunnelService.formatBytes(bytes)
}
