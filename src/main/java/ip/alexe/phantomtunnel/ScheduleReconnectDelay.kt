package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.tunnel.TunnelConfig
import kotlinx.coroutines.delay

// Отложенный реконнект: ждём delayMs и, если конфиг ещё есть, перезапускаем сессию
// с effective-конфигом.
internal suspend fun VpnTunnelService.scheduleReconnectDelay(
    delayMs: Long,
    effective: TunnelConfig,
) {
    delay(delayMs)
    // If lastConfig was cleared during the wait, for example by a fatal auth failure, no restart
    // happens.
    if (lastConfig == null) return
    appendLog("↺ Reconnecting…")
    stopSession(false)
    startSession(effective)
}
