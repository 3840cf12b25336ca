/*
 * Collects direct-site counts from the service and feeds them to DirectCollector.
 */
package ip.alexe.phantomtunnel

suspend fun collectDirect(svc: VpnTunnelService, activity: MainActivity) {
    svc.directSites.collect(DirectCollector(activity))
}
