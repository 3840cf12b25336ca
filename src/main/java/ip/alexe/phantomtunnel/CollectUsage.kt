/*
 * Collects usage rows from the service, which UsageCollector feeds into lensFeed.
 */
package ip.alexe.phantomtunnel

suspend fun collectUsage(svc: VpnTunnelService, activity: MainActivity) {
    svc.usageSites.collect(UsageCollector(activity))
}
