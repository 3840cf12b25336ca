package ip.alexe.phantomtunnel

// Разбор неудачи старта сессии: по типу ошибки решаем — отключиться, запросить
// согласие на VPN, переподключиться или сбросить сохранённый токен.
internal suspend fun VpnTunnelService.handleStartFailure(e: Exception) {
    _connected.value = false; refreshUdpCompatibility()
    stopStatsPoller()
    appendLog("✗ ${e.message}")
    val config = lastConfig
    if (SessionAuth.isDeviceRevoked(e.message)) {
        // Устройство отозвано — переподключаться незачем.
        disconnect()
        return
    }
    if (e is VpnTunnelService.VpnNotPrepared && !intentionalDisconnect && config != null) {
        // Первый отказ за сессию — тихий повтор, если удалось занять VPN;
        // иначе останавливаемся до согласия пользователя.
        val n = establishRefusals + 1; establishRefusals = n
        if (n == 1 && claimVpn()) { scheduleReconnect(config) }
        else { stopForConsent() }
        return
    }
    val auth = SessionAuth
    if (auth.isEntitlementExpired(e.message)) {
        // Доступ истёк — отключаемся и сообщаем об этом UI.
        disconnect()
        _entitlementExpired.value = true
        return
    }
    val fatalAuthFailure = auth.isFatalAuthFailure(e.message)
    if (fatalAuthFailure) {
        lastAuthRejection = e.message; _authRejected.value = true
        // Clearing lastConfig also stops a pending delayed reconnect, which checks it after
        // waiting.
        lastConfig = null
        // Фатальный отказ авторизации: сохранённый токен больше не годится.
        SecurePrefs.remove(this, "active_token")
    }
    // config was read before lastConfig was cleared, so a fatal auth failure must be tested
    // explicitly here.
    if (intentionalDisconnect || config == null || fatalAuthFailure) {
        _connecting.value = false
    } else {
        scheduleReconnect(config)
    }
}
