package ip.alexe.phantomtunnel

import android.os.SystemClock
import ip.alexe.phantomtunnel.tunnel.TunnelConfig

// Реакция на конец сессии: при «restart» открываем окно быстрого реконнекта, при
// «migrate» переходим на другой сервер; затем переподключаемся либо гасим флаг
// подключения.
internal suspend fun VpnTunnelService.handleSessionEnd(endReason: String, config: TunnelConfig) {
    _connected.value = false; refreshUdpCompatibility()
    stopStatsPoller()
    updateNotif(false)
    appendLog("VPN relay ended")
    if (endReason == "restart") {
        // Сервер перезапускается — переподключаемся сразу, открывая окно рестарта.
        appendLog("↺ Server restarting — reconnecting at once")
        // Sets an elapsedRealtime deadline 15 s ahead. markConnected resets it to 0.
        restartUntilMs = SystemClock.elapsedRealtime() + 15_000L
    } else if (endReason == "migrate") {
        // With no other server, "migrate" falls through to a plain reconnect to the same server
        // and opens no restart window.
        val next = otherServer(config.server, config.transport)
        if (next != null) {
            appendLog("↺ Server draining — moving to $next")
            lastConfig = lastConfig?.copy(server = next)
            // То же окно рестарта, что и при «restart».
            restartUntilMs = SystemClock.elapsedRealtime() + 15_000L
        }
    }
    // Re-read lastConfig so a migrated server is used. This shadows the config parameter.
    val config = lastConfig
    if (!intentionalDisconnect && config != null) scheduleReconnect(config)
    else _connecting.value = false
}
