/*
 * Redraws the activity's topology on every exit IP emission, whatever the value.
 */
package ip.alexe.phantomtunnel

internal suspend fun observeExitIp(svc: VpnTunnelService, activity: MainActivity) {
    svc.exitIp.collect { activity.updateTopology() }
}
