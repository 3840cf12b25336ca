/*
 * Exercises registration, invite joining, leaving a network and the legal documents against the
 * Backend server. registerScreen fills the register form with the backend's tunnel address and
 * auth port and presses register. The tests then inspect field errors, the next started activity
 * and what was stored: session flag, keys, server and networks. invite signs a funded owner in
 * over HTTP and buys an invite paid from its wallet. joined checks the state a successful join
 * leaves, then opens the main screen. One test changes a private server option by reflection and
 * resets it in a finally block, so the tests that follow do not see it.
 */
package ip.alexe.phantomtunnel

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubhost.Backend
import stubhost.HostRunner
import stubserver.BackendServer

/**
 * Builds a fresh RegisterActivity, fills all five fields, presses register once and returns the
 * screen; confirm defaults to the value typed as the password, so only a caller passing something
 * else takes the mismatch path.
 */
fun registerScreen(email: String, confirm: String = PW): RegisterActivity {
    val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    a.type(R.id.input_server_url, Backend.tunnelAddress())
    a.type(R.id.input_auth_proxy_port, "${Backend.authPort()}")
    a.type(R.id.input_email, email)
    a.type(R.id.input_password, PW)
    a.type(R.id.input_confirm_password, confirm)
    a.click(R.id.btn_register)
    return a
}

@RunWith(HostRunner::class)
class JoinRegisterTest {
    /**
     * Compared with the next started activity to show that a flow reached the main screen.
     */
    private val main = MainActivity::class.java.name

    @Test fun registerChecksFieldsThenOpensMain() {
        useHttps()
        val a = registerScreen("not-an-email")
        // A malformed email must put the email error on its field.
        assertEquals(str(R.string.login_invalid_email), a.findViewById<EditText>(R.id.input_email).error)
        // Matching passwords only in the confirm field are wrong here, so the error must land on
        // that field.
        val b = registerScreen(email("reg"), confirm = "other")
        assertEquals(str(R.string.register_passwords_dont_match), b.findViewById<EditText>(R.id.input_confirm_password).error)
        // Fixing only the confirm field on the same screen and pressing again must be enough to
        // register.
        b.type(R.id.input_confirm_password, PW)
        b.click(R.id.btn_register)
        assertEquals(main, nextStarted())
        // Success leaves the session flag set and a networks list stored in prefs.
        assertTrue(prefs.getBoolean("key_session", false))
        assertTrue(prefs.getString("networks_json", "")!!.contains("network"))
    }

    @Test fun registerThroughRealityOpensMain() {
        // Unlike the first test, this one does not call useHttps; success must still leave a
        // non-blank active key.
        registerScreen(email("reality"))
        assertEquals(main, nextStarted())
        assertTrue(SecurePrefs.getString(app, "active_key").isNotBlank())
    }

    @Test fun legacyRegisterPendingApprovalGoesBackToSignIn() {
        useHttps(keyFirst = false)
        // The server's private opt field is reached by reflection so registration answers with
        // pending approval.
        val opt = BackendServer::class.java.getDeclaredField("opt").apply { isAccessible = true }
            .get(Backend.server()) as BackendServer.Options
        opt.registrationNeedsApproval = true
        try {
            val email = email("wait")
            val a = registerScreen(email)
            // The dialog appears only after the server replies, so the test polls for it.
            waitFor("approval dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains(email))
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Confirming finishes the register screen, saves the email for the sign-in form and
            // stores no token.
            assertTrue(a.isFinishing)
            assertEquals(email, app.getSharedPreferences("pt_login", 0).getString("saved_email", ""))
            assertEquals("", SecurePrefs.getString(app, "active_token"))
        } finally {
            opt.registrationNeedsApproval = false
        }
    }

    /** An invite bought from the wallet by a signed-in account. */
    private fun invite(): String {
        // A new owner with a balance of 1000 minor units signs in directly over HTTP; its access
        // token then pays, as Bearer, for a "day" invite named "guest", whose token is returned.
        val owner = email("owner")
        Backend.server().addAccount(owner, PW, null, false).put("balanceMinor", 1000)
        val token = runBlocking {
            Http.postJson("$authBase/auth/login", JSONObject().put("email", owner).put("password", PW).put("apiKey", "k"))
        }.getString("accessToken")
        return runBlocking {
            Http.postJson("$authBase/access/invites", JSONObject().put("name", "guest").put("sku", "day").put("payFrom", "wallet"),
                mapOf("Authorization" to "Bearer $token"))
        }.getString("token")
    }

    private fun joined(a: JoinActivity) {
        waitFor("joined") { a.findViewById<View>(R.id.text_status).visibility == View.VISIBLE }
        // The status names "guest", the name given when the invite was bought.
        assertTrue(a.findViewById<TextView>(R.id.text_status).text.startsWith("Joined as guest"))
        assertTrue(SecurePrefs.getString(app, "active_device_key").isNotBlank())
        assertTrue(SecurePrefs.getString(app, "active_key").isNotBlank())
        assertEquals(Backend.tunnelAddress(), prefs.getString("server", ""))
        val net = prefs.getString("network_id", "")!!
        // The joined network id must also appear in the stored networks list.
        assertTrue(net.isNotBlank() && prefs.getString("networks_json", "")!!.contains(net))
        a.click(R.id.btn_open_app)
        assertEquals(main, nextStarted())
    }

    @Test fun joinFromSignInWithInvite() {
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().click(R.id.text_have_invite)
        // The join screen is built from the intent the sign-in screen started through its invite
        // link.
        val a = Robolectric.buildActivity(JoinActivity::class.java, nextIntent()).setup().get()
        a.type(R.id.input_server, "127.0.0.1:${Backend.authPort()}")
        // A bogus token must first produce the invalid-invite toast; a real invite typed on the
        // same screen then succeeds.
        a.type(R.id.input_token, "bogus")
        a.click(R.id.btn_join)
        waitFor("invite invalid") { toast() == str(R.string.join_invite_invalid) }
        a.type(R.id.input_token, invite())
        a.click(R.id.btn_join)
        joined(a)
    }

    @Test fun joinFromLink() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(
            "phantomtunnel://join?token=${invite()}&server=127.0.0.1:${Backend.authPort()}&name=guest&network=n1&coord=c"))
        // The manifest must route the link's scheme to JoinActivity.
        assertEquals(JoinActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val a = Robolectric.buildActivity(JoinActivity::class.java, link).setup().get()
        // Token and server come from the link, so only join is pressed.
        a.click(R.id.btn_join)
        joined(a)
    }

    @Test fun secondJoinKeepsTheDeviceAndLeavingDropsItsNetwork() {
        // The auth proxy port as the sign-in screen leaves it: the leave request goes there.
        prefs.edit().putString("auth_proxy_port", "${Backend.authPort()}").apply()
        val first = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        // The address has no port here; auth_proxy_port is set in prefs just above.
        first.type(R.id.input_server, "127.0.0.1")
        first.type(R.id.input_token, invite())
        first.click(R.id.btn_join)
        joined(first)
        val key = SecurePrefs.getString(app, "active_device_key")
        val a = prefs.getString("network_id", "")!!
        // The server address stays filled in from the first join.
        val second = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        second.type(R.id.input_token, invite())
        second.click(R.id.btn_join)
        joined(second)
        // The second join must reuse the device key from the first.
        assertEquals(key, SecurePrefs.getString(app, "active_device_key"))
        val b = prefs.getString("network_id", "")!!
        // The server looks the device up by the stored key's text after its first 64 characters.
        val device = Backend.server().device(key.substring(64))!!
        // The device's networks list both joins in join order.
        assertEquals("[\"$a\",\"$b\"]", device.getJSONArray("networks").toString())

        val svc = boundService()
        // A null prepare result means no VPN consent screen is asked for, so connect goes ahead.
        ShadowVpnService.setPrepareResult(null)
        svc.connect(SavedConnection.config(app)!!)
        // Both overlays must be up before leaving, so the later wait proves that one was dropped.
        waitFor("both networks") { svc.connected.value && svc.overlayAddrs.value.keys == setOf(a, b) }
        biometrics(false) // no screen lock: the main screen opens without the unlock prompt
        val m = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        m.pick(str(R.string.main_network_label))
        // The network label opens the menu; the leave item is picked without opening another one.
        m.pick(str(R.string.main_leave_network), open = false)
        // The server must drop network b first, after which the service reconnects with a alone
        // and network_id falls back to a.
        waitFor("leave recorded") { device.getJSONArray("networks").toString() == "[\"$a\"]" }
        waitFor("reconnected without it") { svc.connected.value && svc.overlayAddrs.value.keys == setOf(a) }
        assertEquals(a, prefs.getString("network_id", ""))
    }

    @Test fun legalShowsItsDocuments() {
        // The privacy link on sign-in starts the legal screen with the privacy document.
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().click(R.id.text_privacy)
        val p = Robolectric.buildActivity(LegalActivity::class.java, nextIntent()).setup().get()
        assertEquals(str(R.string.legal_privacy_title), p.findViewById<TextView>(R.id.tv_legal_title).text.toString())
        assertTrue(p.findViewById<TextView>(R.id.tv_legal_body).text.startsWith("PhantomTunnel privacy notice"))
        val d = Robolectric.buildActivity(LegalActivity::class.java,
            Intent(app, LegalActivity::class.java).putExtra("doc", "account-deletion")).setup().get()
        assertEquals(str(R.string.legal_delete_title), d.findViewById<TextView>(R.id.tv_legal_title).text.toString())
        assertTrue(d.findViewById<TextView>(R.id.tv_legal_body).text.startsWith("Deleting your PhantomTunnel account"))
        // Showing a document must not finish the screen.
        assertFalse(p.isFinishing)
    }
}
