/*
 * Collects the VPN CIDR flow; each emission triggers a topology refresh, ignoring its value.
 */
package ip.alexe.phantomtunnel

suspend fun collectVpnCidr(svc: VpnTunnelService, activity: MainActivity) {
    svc.vpnCidr.collect(TopologyCollector(activity))
}
