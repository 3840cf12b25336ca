/*
 * Start-up and background tasks of the app, run against the backend held in process: the
 * application object and its identity provider, the Veil layer drawn over a plain activity, the
 * bootstrap manifest refusal of a wrongly signed answer, delivery of queued self-revokes, and the
 * bypass profile book's round trip through the server. pointAtBackend stores the tunnel address
 * and auth port with commit, so the settings are on disk before the next call reads them.
 */
package ip.alexe.phantomtunnel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import ip.alexe.phantomtunnel.mobile.Mobile
import ip.alexe.phantomtunnel.veil.Veil
import ip.alexe.phantomtunnel.veil.VeilStyles
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubhost.Backend
import stubhost.HostRunner

@RunWith(HostRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
    private val base get() = "https://127.0.0.1:${Backend.authPort()}"

    private fun pointAtBackend(authPort: Int = Backend.authPort()) = prefs.edit()
        .putString("server", Backend.tunnelAddress()).putString("auth_proxy_port", "$authPort").commit()

    @Test fun applicationStartsAndVeilCoversActivities() {
        assertTrue(app is PhantomApplication)
        // The application installs an identity provider that yields this device's key hex.
        assertEquals(DeviceIdentity.keyHex(app), Http.identityProvider?.invoke())
        Veil.choose(app, VeilStyles.INK)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val layer = checkNotNull(Veil.layer(activity))
        // The layer is covered from the activity's decor view and drawn into a 1080×1920 bitmap;
        // the test passes if nothing throws.
        layer.setCovered(Veil.from(activity.window.decorView))
        activity.window.decorView.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        layer.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
    }

    @Test fun bootstrapKeepsLastGoodWhenManifestIsNotSignedWithPinnedKey() {
        Backend.server() // points the native stand-in's DoH, DNS and mirrors at the backend
        // Generation 5 with one server, last.good:8446, is the last good manifest.
        val good = """{"g":5,"s":[{"a":"last.good:8446","t":""}]}"""
        prefs.edit().putString("boot_manifest", good).putLong("boot_generation", 5).commit()
        runBlocking { Bootstrap.refresh(app) }
        // Fetched directly, the same name comes back with an error, which shows the backend did
        // answer and that its signature fails against Bootstrap.PUBLIC_KEY.
        val answered = runCatching { Mobile.fetchBootstrapDoH("_phantom-boot.first.example", "https://1.1.1.1/dns-query", Bootstrap.PUBLIC_KEY, 6) }
        assertEquals("bad signature", answered.exceptionOrNull()?.message) // the backend answered, unsigned by the pinned key
        assertEquals(good, prefs.getString("boot_manifest", ""))
        assertEquals(listOf("last.good:8446"), Bootstrap.cachedServers(app, "reality"))
    }

    @Test fun selfRevokeDropsOn2xxAnd4xxAndKeepsOnNetworkFailure() {
        Backend.server().addAccount("revoke@test.example", "secret1", null, false)
        pointAtBackend()
        val key = DeviceIdentity.keyHex(app)
        // The proof timestamp is in seconds, which is what signEnrollProof takes here.
        val ts = System.currentTimeMillis() / 1000
        runBlocking {
            // Logging in with the device key and a signed proof enrols this device, so its
            // self-revoke is known to the server.
            Http.postJson("$base/auth/v2/login", JSONObject().put("email", "revoke@test.example").put("password", "secret1")
                .put("devicePub", Mobile.devicePublicKey(key)).put("ts", ts).put("deviceSig", Mobile.signEnrollProof(key, ts)))
        }
        SelfRevokeQueue.add(app) // known device: 200
        val unknown = Mobile.generateIdentityKey() // never enrolled: 404
        val doc = JSONObject().put("pubKey", Mobile.devicePublicKey(unknown)).put("sig", Mobile.signSelfRevoke(unknown))
        // The unknown key's revoke is appended to the stored queue beside the one add() queued.
        SecurePrefs.putString(app, "pending_self_revokes", SelfRevokeQueue.load(app).put(doc).toString())
        SelfRevokeQueue.deliver(app)
        val until = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s. Both entries must leave the queue: one answered 2xx, the other
        // 4xx.
        while (SelfRevokeQueue.load(app).length() > 0 && System.currentTimeMillis() < until) Thread.sleep(100)
        assertEquals(0, SelfRevokeQueue.load(app).length())

        // The port is closed again on leaving use, so connecting to it fails at the network level
        // and send() returns false.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        pointAtBackend(closed)
        assertFalse(runBlocking { SelfRevokeQueue.send(app, doc) })
    }

    @Test fun bypassProfileBookRoundTripsThroughTheServer() {
        Backend.server().addAccount("book@test.example", "secret1", null, false)
        pointAtBackend()
        val token = runBlocking {
            Http.postJson("$base/auth/login", JSONObject().put("email", "book@test.example").put("password", "secret1").put("apiKey", "test"))
        }.getString("accessToken")
        SecurePrefs.putString(app, "active_token", token)
        prefs.edit().putStringSet("bypass_domains", setOf("a.example")).commit()
        BypassProfiles.saveAs(prefs, "Work")
        runBlocking { BypassProfileSync.sync(app) }
        // This device loses its book; the next exchange brings the server's copy back.
        prefs.edit().remove("bypass_profiles").commit()
        runBlocking { BypassProfileSync.sync(app) }
        assertEquals(setOf("a.example"), BypassProfiles.all(prefs).single { it.name == "Work" }.domains)
    }
}
