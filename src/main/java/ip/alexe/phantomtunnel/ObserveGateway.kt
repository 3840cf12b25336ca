/*
 * Redraws the activity's topology on every gateway emission, whatever the value.
 */
package ip.alexe.phantomtunnel

internal suspend fun observeGateway(svc: VpnTunnelService, activity: MainActivity) {
    svc.gateway.collect { activity.updateTopology() }
}
