/*
 * Collects the service's log lines and passes each list to LogCollector.
 */
package ip.alexe.phantomtunnel

suspend fun collectLog(svc: VpnTunnelService, activity: MainActivity) {
    svc.log.collect(LogCollector(activity))
}
