package ip.alexe.phantomtunnel

import android.net.Network
import android.os.ParcelFileDescriptor
import android.util.Log
import ip.alexe.phantomtunnel.mobile.SocketDialer
import java.net.InetSocketAddress

// SocketDialer для gomobile: открывает TCP-сокет через upstream-сеть в обход VPN
// и отдаёт его отсоединённый fd.
internal class UpstreamSocketDialer(
    private val upstream: Network?,
    private val service: VpnTunnelService,
) : SocketDialer {
    /**
     * Returns a detached fd owned by the caller, or -1 on any failure.
     */
    override fun dialTCP(addr: String): Int {
        if (upstream == null) {
            Log.w("VpnTunnelService", "DialTCP $addr: no upstream Network")
            service.appendLog("socketFactory $addr: no upstream Network")
            return -1 // -1 — ошибка
        }
        // Любой сбой на пути — -1, без утечки сокета.
        var socket: java.net.Socket? = null
        try {
            // A bad address fails here while socket is still null, so the catch has nothing to
            // close.
            val (host, port) = service.parseHostPort(addr)
            val sock = upstream.socketFactory.createSocket()
            socket = sock
            // Привязываем сокет к upstream-сети до connect; сбой только логируем.
            try {
                upstream.bindSocket(sock)
            } catch (e: Exception) {
                Log.w("VpnTunnelService", "bindSocket before connect: ${e.message}")
            }
            // Protected before connect, again after it, and the raw fd once more after detaching.
            service.protect(sock)
            val ip = try {
                // Resolve on the upstream network rather than through the tunnel. The failure is
                // logged and rethrown to the outer catch.
                upstream.getByName(host)
            } catch (e: Exception) {
                service.appendLog("DNS $host on upstream: ${e.message}")
                throw e
            }
            // Connect timeout is 20000 ms.
            sock.connect(InetSocketAddress(ip, port), 20000)
            sock.keepAlive = true
            sock.tcpNoDelay = true
            service.protect(sock)
            // detachFd hands the descriptor to the caller, while sock stays referenced through
            // heldSockets.
            val fd = ParcelFileDescriptor.fromSocket(sock).detachFd()
            service.protect(fd)
            service.heldSockets.add(sock)
            // Сокет теперь удерживается сервисом и при сбое ниже не закрывается.
            socket = null
            Log.i("VpnTunnelService", "socketFactory DialTCP $addr fd=$fd net=$upstream")
            service.appendLog("socketFactory $addr fd=$fd")
            return fd
        } catch (e: Exception) {
            Log.w("VpnTunnelService", "DialTCP $addr: ${e.message}")
            service.appendLog("socketFactory $addr failed: ${e.message}")
            try {
                socket?.close() // закрываем сокет, чтобы он не утёк
            } catch (ignored: Exception) {
            }
            return -1
        }
    }
}
