/*
 * Tests VpnTunnelService against the stub backend and a stub VPN host under Robolectric. Each test
 * starts signed in with a fresh account, a server address, a key and a token, then binds the
 * service as the app's screens do, connects with the saved config and polls its state flows and
 * log while idling the main looper. The cases cover relaying packets through the TUN, failure
 * classes on start, server-ended sessions, a full server with token renewal, and auto-connect on
 * boot.
 */
package ip.alexe.phantomtunnel

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import ip.alexe.phantomtunnel.mobile.Config
import ip.alexe.phantomtunnel.mobile.Mobile
import ip.alexe.phantomtunnel.mobile.TunnelSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubhost.Backend
import stubhost.HostRunner
import stubhost.VpnHost
import stubserver.BackendServer

@RunWith(HostRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
    private val server get() = Backend.server()
    private lateinit var email: String

    @Before fun signedIn() {
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // connect does not stop to ask for it.
        ShadowVpnService.setPrepareResult(null)
        // A unique address per test keeps accounts apart on the shared server.
        email = "u${System.nanoTime()}@example.com"
        signIn(server, Backend.tunnelAddress())
    }

    /**
     * Takes the server and address as arguments so the full-server test can sign in against its
     * own server with the same email.
     */
    private fun signIn(s: BackendServer, address: String) {
        val a = s.addAccount(email, "secret1", null, false)
        prefs.edit().putString("server", address).apply()
        SecurePrefs.putString(app, "active_key", a.getString("key"))
        SecurePrefs.putString(app, "active_token", s.issueToken(email))
    }

    /** Created and bound as the screens do. */
    private fun service(): VpnTunnelService {
        val svc = Robolectric.buildService(VpnTunnelService::class.java).create().get()
        // The binder's service() returns the live instance, so tests call connect and read its
        // flows directly.
        return (svc.onBind(Intent(app, VpnTunnelService::class.java)) as VpnTunnelService.LocalBinder).service()
    }

    private fun connected(): VpnTunnelService = service().apply {
        connect(SavedConnection.config(app)!!)
        await("connected") { connected.value }
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Idles the main looper on each round so posted state updates land, and fails after 20
        // seconds with the label.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun VpnTunnelService.logged(text: String) = log.value.any { text in it }

    /** IPv4 ICMP echo request, as an app would send it into the TUN. */
    private fun ping(src: String, dst: String) = ByteArray(28).also { p ->
        p[0] = 0x45; p[3] = 28; p[8] = 64; p[9] = 1; p[20] = 8
        // Writes the four octets of each dotted address in order, the source from index 12 and the
        // destination from index 16; toByte() turns octets above 127 into their two's-complement
        // byte.
        src.split('.').forEachIndexed { i, b -> p[12 + i] = b.toInt().toByte() }
        dst.split('.').forEachIndexed { i, b -> p[16 + i] = b.toInt().toByte() }
    }

    @Test fun connectRelaysReportsAndDisconnects() {
        val svc = connected()
        assertEquals("10.77.0.1", svc.gateway.value)
        assertTrue(svc.vpnCidr.value, svc.vpnCidr.value.matches(Regex("""10\.77\.0\.\d+/24""")))
        assertEquals(svc.vpnCidr.value, VpnHost.address)
        // The server's address is routed around the tunnel.
        assertTrue(VpnHost.routes.contains("127.0.0.0/32") && !VpnHost.routes.contains("0.0.0.0/0"))
        await("notified") {
            shadowOf(shadowOf(svc).lastForegroundNotification).contentText == app.getString(R.string.vpn_notif_active)
        }

        // The read timeout turns a missing reply into a failure after 10 seconds instead of a
        // hang.
        val tun = VpnHost.tun.apply { soTimeout = 10_000 }
        tun.getOutputStream().write(ping(svc.vpnCidr.value.substringBefore('/'), "10.77.0.1"))
        val reply = ByteArray(100)
        assertTrue(tun.getInputStream().read(reply) >= 28)
        assertEquals(0, reply[20].toInt()) // echo reply
        await("stats") { svc.sessionHealth.value != null && svc.bandwidth.value.inBps.isNotEmpty() }
        assertTrue(svc.usageSites.value.isNotEmpty())
        assertTrue(LogFile.readAll(app).contains("VPN up"))

        svc.disconnect()
        assertFalse(svc.connected.value || svc.connecting.value)
        // After disconnect the TUN stream reports end of input.
        assertEquals(-1, tun.getInputStream().read())
        // The finished session's usage is in the history.
        assertTrue(UsageHistory.decode(prefs.getString(UsageHistory.PREF_KEY, "")!!).isNotEmpty())
    }

    @Test fun startFailuresByClass() {
        // Entitlement expired at the server: disconnected, the pay offer flag set.
        server.account(email).put("validUntil", System.currentTimeMillis() / 1000 - 60)
        service().apply {
            connect(SavedConnection.config(app)!!)
            await("entitlement") { entitlementExpired.value }
            assertFalse(connecting.value || connected.value)
        }
        // Reset before the next case so only the intended failure applies.
        server.account(email).put("validUntil", 0)

        // A token the server does not know: auth rejected, the token dropped, no retry.
        SecurePrefs.putString(app, "active_token", "bogus")
        service().apply {
            connect(SavedConnection.config(app)!!)
            await("auth rejected") { authRejected.value && !connecting.value }
            assertTrue(lastAuthRejection!!.contains("token"))
            assertEquals("", SecurePrefs.getString(app, "active_token"))
        }

        // Key-first identity revoked at the server: disconnected.
        val pub = Mobile.devicePublicKey(DeviceIdentity.keyHex(app))
        // Binding the device's public key to the account and then marking it revoked is what makes
        // the server refuse this device.
        server.bindDevice(pub, email, null)
        server.device(pub).put("revoked", true)
        service().apply {
            connect(SavedConnection.config(app)!!)
            await("device revoked") { logged("device revoked") }
            await("stopped") { !connecting.value }
            assertFalse(authRejected.value)
        }

        // VPN consent gone: stopped, with the "tap to connect" notification.
        ShadowVpnService.setPrepareResult(Intent())
        service().connect(SavedConnection.config(app)!!)
        val nm = app.getSystemService(NotificationManager::class.java)
        await("consent notice") { shadowOf(nm).getNotification(3) != null }
        assertEquals(app.getString(R.string.vpn_notif_off_title), shadowOf(shadowOf(nm).getNotification(3)).contentTitle)
    }

    @Test fun sessionEndsByReason() {
        val svc = connected()
        // restart: reconnect at once.
        server.endSessions("restart")
        await("restart") { svc.logged("Server restarting") }
        await("back after restart") { svc.connected.value }

        // migrate: move to another discovered server (the same one under another name).
        val other = "localhost:" + server.tunnelPort
        prefs.edit().putString("discovered_servers", other).apply()
        server.endSessions("migrate")
        await("migrated") { svc.logged("moving to $other") }
        await("back after migrate") { svc.connected.value && svc.logged("VPN up") }

        // Another reason (entitlement ended at the server): reconnect, which then fails for good.
        server.account(email).put("validUntil", System.currentTimeMillis() / 1000 - 60)
        await("entitlement ended") { svc.entitlementExpired.value }
        assertFalse(svc.connected.value || svc.connecting.value)
    }

    @Test fun fullServerRetriesRenewsAndSurvivesClose() {
        // One session slot and a 6-second token lifetime let the test fill the server and see a
        // renewal within the wait.
        val own = BackendServer.start(BackendServer.Options().apply { maxSessions = 1; tokenLifetimeSec = 6 })
        try {
            signIn(own, "127.0.0.1:" + own.tunnelPort)
            // A direct TunnelSession with its own token takes the only slot before the service
            // connects.
            val occupant = TunnelSession(Config().apply {
                setServer("127.0.0.1:" + own.tunnelPort); setToken(own.issueToken(email))
            }, null, null, null, null)
            occupant.connect()
            val svc = service()
            svc.connect(SavedConnection.config(app)!!)
            await("server full") { svc.logged("server full") }
            assertTrue(svc.connecting.value)
            // Freeing the slot lets the service's retry succeed.
            occupant.disconnect()
            await("connected on retry") { svc.connected.value }

            // The server renews the short-lived token in the session; it is stored.
            val first = SecurePrefs.getString(app, "active_token")
            await("renewed") { SecurePrefs.getString(app, "active_token") != first }

            own.close()
            // The server going away ends the session as a restart; reconnecting goes on.
            await("lost") { !svc.connected.value && svc.connecting.value }
            svc.disconnect()
        } finally {
            own.close()
        }
    }

    @Test fun bootAutoConnect() {
        // Both flags are set so the boot receiver starts the service.
        prefs.edit().putBoolean("start_on_boot", true).putBoolean("vpn_disclosure_accepted", true).apply()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = shadowOf(app).nextStartedService
        assertEquals(VpnTunnelService.ACTION_AUTO_CONNECT, start.action)
        // Starting the service with the receiver's intent shows the foreground notification right
        // away and then connects.
        val svc = Robolectric.buildService(VpnTunnelService::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        await("auto-connected") { svc.connected.value }
        svc.disconnect()

        prefs.edit().putBoolean("start_on_boot", false).apply()
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With start_on_boot off, the same broadcast starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
