/*
 * Passes the stats JSON to the service's usage monitor and returns its result.
 */
package ip.alexe.phantomtunnel

suspend fun VpnTunnelService.ingestStats(statsJson: String) = usageMonitor.ingest(statsJson)
