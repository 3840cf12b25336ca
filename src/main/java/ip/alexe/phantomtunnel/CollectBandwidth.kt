/*
 * Suspends while collecting the service's bandwidth flow into the activity's display.
 */
package ip.alexe.phantomtunnel

suspend fun collectBandwidth(svc: VpnTunnelService, activity: MainActivity) {
    svc.bandwidth.collect(BandwidthCollector(activity))
}
