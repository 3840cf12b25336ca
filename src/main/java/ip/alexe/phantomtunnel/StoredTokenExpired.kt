package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.tunnel.TunnelConfig

// Asks SessionAuth whether the stored account token has run out.
private suspend fun storedTokenExpired(cfg: TunnelConfig, token: String): Boolean? =
    SessionAuth.storedTokenIsExpired(
        cfg.server, cfg.authProxyPort, cfg.tlsSkipVerify, token)
