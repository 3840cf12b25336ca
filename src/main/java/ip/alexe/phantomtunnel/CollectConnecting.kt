/*
 * Collects the service's connecting flow, handing each value to ConnectedUiCollector.
 */
package ip.alexe.phantomtunnel

suspend fun collectConnecting(svc: VpnTunnelService, activity: MainActivity) {
    svc.connecting.collect(ConnectedUiCollector(activity, svc))
}
