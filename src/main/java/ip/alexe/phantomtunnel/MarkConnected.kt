/*
 * Switches the service to connected: publishes the tunnel CIDR, gateway, overlay addresses and
 * exit IP, saves a non-blank gateway, resets retry state and promotes the service to foreground.
 */
package ip.alexe.phantomtunnel

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import ip.alexe.phantomtunnel.mobile.VPNAssignment

// Переход в состояние «подключено»: публикуем адреса туннеля и шлюз, сбрасываем
// счётчики повторов и поднимаем foreground-уведомление.
internal suspend fun VpnTunnelService.markConnected(cidr: String, assignment: VPNAssignment) {
    _connecting.value = false
    _connected.value = true
    connectedAtElapsed = SystemClock.elapsedRealtime()
    _vpnCidr.value = cidr
    _gateway.value = assignment.gateway.orEmpty()
    _overlayAddrs.value = parseExtraAddrs(assignment.extraAddrs.orEmpty())
    // A null control IP becomes an empty string, and surrounding whitespace is trimmed.
    _exitIp.value = assignment.controlIP?.trim().orEmpty()
    // Непустой шлюз запоминаем в prefs.
    val gw = assignment.gateway.orEmpty()
    if (gw.isNotBlank()) {
        getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
            .edit().putString("tunnel_gateway", gw).apply()
    }
    // After this reset, handleStartFailure treats the next VPN refusal as the first again (n ==
    // 1), so it retries silently once more.
    reconnectAttempt = 0
    establishRefusals = 0
    restartUntilMs = 0L
    getSystemService(NotificationManager::class.java).cancel(VpnTunnelService.CONSENT_ID)
    promoteForeground(true)
    appendLog("VPN up — $cidr")
    refreshUdpCompatibility()
}
