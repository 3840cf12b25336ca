/*
 * Redraws the activity's topology on every session health emission, whatever the value.
 */
package ip.alexe.phantomtunnel

internal suspend fun observeSessionHealth(svc: VpnTunnelService, activity: MainActivity) {
    svc.sessionHealth.collect { activity.updateTopology() }
}
