package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.tunnel.TunnelConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Обновление IP bypass-доменов каждые 5 минут: диффим с уже известными и
// уведомляем, что новые IP будут учтены при следующем подключении.
internal suspend fun VpnTunnelService.refreshBypassDomains(
    scope: CoroutineScope,
    lastBypassDomainIPs: Set<String>,
    config: TunnelConfig,
) {
    var knownIps = lastBypassDomainIPs
    while (scope.isActive) {
        // The first check runs 5 minutes (300000 ms) after start, not immediately.
        delay(300_000)
        val fresh = resolveBypassDomains(config.bypassDomains)
        // Only added IPs count. IPs missing from fresh never trigger a save.
        val newIps = fresh - knownIps
        if (newIps.isNotEmpty()) {
            // knownIps becomes whatever rememberBypassIPs returns.
            knownIps = rememberBypassIPs(config.bypassDomains, fresh)
            appendLog("Bypass domains resolved to ${newIps.size} new IP(s) — saved for next connection")
        }
    }
}
