package ip.alexe.phantomtunnel

import android.net.Network
import ip.alexe.phantomtunnel.mobile.SocketProtector

// SocketProtector для gomobile: каждый control-сокет закрепляется через
// pinControlSocket за upstream-сетью.
internal class ControlSocketProtector(
    private val service: VpnTunnelService,
    private val up: Network?,
) : SocketProtector {
    override fun protect(fd: Int): Boolean {
        // Passes true and the upstream Network, which may be null, and returns the result of
        // pinControlSocket unchanged.
        return service.pinControlSocket(fd, true, up)
    }
}
