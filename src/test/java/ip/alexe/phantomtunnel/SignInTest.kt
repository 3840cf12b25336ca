/*
 * Exercises the sign-in screen end to end against the stub backend under Robolectric, covering the
 * default path, the HTTPS path with and without a device key first, two-factor codes, pending
 * approval, Google sign-in, device pairing, stored sessions, server discovery and signed device
 * headers. Top-level helpers fill in and tap the login form, then wait on the main looper until a
 * toast, dialog, view state or started activity shows the outcome. Each test creates fresh
 * accounts with unique addresses, and assertions read back what the app stored in "pt_prefs" and
 * SecurePrefs.
 */
package ip.alexe.phantomtunnel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ip.alexe.phantomtunnel.mobile.Mobile
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubhost.Backend
import stubhost.GoogleSignIn
import stubhost.HostRunner
import stubserver.BackendServer

const val PW = "secret-pw"
val app get() = RuntimeEnvironment.getApplication()
val prefs get() = app.getSharedPreferences("pt_prefs", 0)
val authBase get() = "https://127.0.0.1:${Backend.authPort()}"

/** Runs the main looper (and its clock) until [cond] holds, while IO coroutines work. */
fun waitFor(what: String, cond: () -> Boolean) {
    // Gives up after 30 seconds of wall time, so a condition that never becomes true fails with
    // its label instead of hanging the run.
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        // Sleeping lets the IO coroutines make real progress; idling the main looper for 100 ms of
        // its clock then runs posted callbacks and delayed messages that they queued.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun str(id: Int): String = app.getString(id)

/** Waits for the next activity the app starts. */
fun nextIntent(): Intent {
    var i: Intent? = null
    // The lambda stores what it takes from Robolectric's started-activity queue into i, so the
    // intent outlives the wait and is not taken twice.
    waitFor("an activity start") { i = shadowOf(app).nextStartedActivity; i != null }
    return i!!
}

/**
 * Only the class name is compared, so tests can assert which screen opened without matching the
 * whole intent.
 */
fun nextStarted(): String = nextIntent().component!!.className

/** A fresh address no account holds yet. */
fun email(tag: String) = "$tag-${System.nanoTime()}@example.com"

/**
 * Registers the address with the shared password PW, an optional TOTP secret and the pending flag,
 * so login(email) works without repeating the password.
 */
fun newAccount(tag: String, totp: String? = null, pending: Boolean = false): String {
    val email = email(tag)
    Backend.server().addAccount(email, PW, totp, pending)
    return email
}

/** The sign-in screen with the server and auth proxy port typed in. */
fun loginScreen(server: String = Backend.tunnelAddress(), port: Int = Backend.authPort()): LoginActivity {
    // setup() drives the activity through create, start and resume before the fields are filled,
    // so typed text replaces whatever the screen put there on start.
    val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    a.type(R.id.input_server_url, server)
    a.type(R.id.input_auth_proxy_port, port.toString())
    return a
}

/**
 * Each call builds a new screen, so several calls in one test never share field contents.
 */
fun login(email: String, password: String = PW, server: String = Backend.tunnelAddress(), port: Int = Backend.authPort()): LoginActivity {
    val a = loginScreen(server, port)
    a.type(R.id.input_email, email)
    a.type(R.id.input_password, password)
    a.click(R.id.btn_login)
    return a
}

/** Settings written by ConnectionActivity (transport spinner) and SettingsActivity (key_first switch). */
fun useHttps(keyFirst: Boolean = true) = prefs.edit().putInt("transport", 0).putBoolean("key_first", keyFirst).apply()

@RunWith(HostRunner::class)
class SignInTest {

    // Runs before every test, so each test starts with the Google sign-in stub installed and can
    // then set its email.
    @Before fun setUp() = GoogleSignIn.install(app)

    private val main = MainActivity::class.java.name

    // Runs with the default settings, because useHttps is not called, and expects both the
    // key-session flag and a stored active key.
    @Test fun realityLoginOpensMain() {
        login(newAccount("reality"))
        assertEquals(main, nextStarted())
        assertTrue(prefs.getBoolean("key_session", false))
        assertTrue(SecurePrefs.getString(app, "active_key").isNotBlank())
    }

    @Test fun v2HttpsLoginStoresConfig() {
        useHttps()
        login(newAccount("v2"))
        assertEquals(main, nextStarted())
        assertTrue(prefs.getBoolean("key_session", false))
        assertTrue(prefs.getString("networks_json", "")!!.contains("network"))
    }

    // With key_first off, sign-in goes through the token flow, so the checks are a stored token,
    // the network config and the server address saved as it was typed.
    @Test fun legacyLoginStoresTokenAndConfig() {
        useHttps(keyFirst = false)
        login(newAccount("legacy"))
        assertEquals(main, nextStarted())
        assertTrue(SecurePrefs.getString(app, "active_token").isNotBlank())
        assertTrue(prefs.getString("networks_json", "")!!.contains("network"))
        assertEquals(Backend.tunnelAddress(), prefs.getString("server", ""))
    }

    @Test fun loginErrorsShowTheirMessages() {
        useHttps()
        val email = newAccount("err")
        // These first two errors come from local checks, so the toast is already there without
        // waiting; the later two need a server reply.
        login(email, server = "")
        assertEquals(str(R.string.login_enter_server), toast())
        login("")
        assertEquals(str(R.string.login_email_password_required), toast())
        login(email, "wrong")
        waitFor("invalid credentials") { toast() == str(R.string.login_invalid_credentials) }
        // Port 1 refuses connections, which gives the connection-refused message.
        login(email, port = 1)
        waitFor("unreachable") { toast() == str(R.string.err_connection_refused) }
        // None of the four attempts succeeded, so no token may have been stored.
        assertEquals("", SecurePrefs.getString(app, "active_token"))
    }

    @Test fun keyOfAnotherAccountSignsInWithFreshKey() {
        useHttps()
        login(newAccount("first"))
        assertEquals(main, nextStarted())
        val firstKey = DeviceIdentity.keyHex(app)
        // Clearing key_session stands in for signing out while the device key stays stored.
        prefs.edit().putBoolean("key_session", false).apply()
        useHttps()
        login(newAccount("second"))
        assertEquals(main, nextStarted())
        // The second account cannot reuse the first account's device key here, so a new key must
        // be generated.
        assertNotEquals(firstKey, DeviceIdentity.keyHex(app))
    }

    @Test fun realitySignInsMoveTheDeviceKeyToAnotherAccount() {
        login(newAccount("first"))
        assertEquals(main, nextStarted())
        val key = DeviceIdentity.keyHex(app)
        // Looks up the device record by the public key derived from the stored key hex and reads
        // which account holds it.
        fun owner() = Backend.server().device(Mobile.devicePublicKey(key)).getString("account")
        fun signOut() = prefs.edit().putBoolean("key_session", false).apply() // the device key stays
        signOut()
        val registered = email("reg")
        registerScreen(registered)
        assertEquals(main, nextStarted())
        assertEquals(registered, owner())
        signOut()
        registerScreen(registered)
        // A second registration with the same address must fail, and the toast is checked for the
        // server's duplicate-email wording.
        waitFor("duplicate email") { toast()?.contains("email already registered") == true }
        GoogleSignIn.email = email("g")
        loginScreen().click(R.id.btn_google_signin)
        assertEquals(main, nextStarted())
        assertEquals(GoogleSignIn.email, owner())
        signOut()
        val second = newAccount("second")
        login(second)
        assertEquals(main, nextStarted())
        // On the default path the same device key stays in place while its owner changes to the
        // account that signed in last.
        assertEquals(key, DeviceIdentity.keyHex(app))
        assertEquals(second, owner())
    }

    @Test fun twoFactorAsksForTheCode() {
        useHttps()
        val a = login(newAccount("totp", TOTP_SECRET))
        waitFor("code field") { a.findViewById<View>(R.id.input_totp).visibility == View.VISIBLE }
        // A two-digit code fails the local length check, so the field error appears at once
        // without a server call.
        a.type(R.id.input_totp, "12")
        a.click(R.id.btn_verify_totp)
        assertEquals(str(R.string.login_enter_totp), a.findViewById<EditText>(R.id.input_totp).error)
        // A code from a later time step is rejected by the server.
        a.type(R.id.input_totp, totp(1))
        a.click(R.id.btn_verify_totp)
        waitFor("wrong code") { toast() == str(R.string.login_invalid_credentials) }
        a.type(R.id.input_totp, totp(0))
        a.click(R.id.btn_verify_totp)
        assertEquals(main, nextStarted())
    }

    @Test fun pendingApprovalStoresNoSession() {
        useHttps()
        login(newAccount("pending", pending = true))
        waitFor("pending message") { toast() == str(R.string.login_pending_approval) }
        assertFalse(prefs.getBoolean("key_session", false))
        assertEquals("", SecurePrefs.getString(app, "active_token"))
    }

    @Test fun realityPendingApprovalSaysSo() {
        login(newAccount("pending", pending = true))
        waitFor("pending message") { toast()?.contains("waiting for an operator's approval") == true }
        assertFalse(prefs.getBoolean("key_session", false))
    }

    @Test fun googleSignInAndCancel() {
        useHttps()
        val a = loginScreen()
        // A null email makes the stub cancel, so the spinner is hidden and no activity is started.
        GoogleSignIn.email = null
        a.click(R.id.btn_google_signin)
        waitFor("cancel") { a.findViewById<View>(R.id.progress_login).visibility == View.GONE }
        assertEquals(null, shadowOf(app).nextStartedActivity)
        GoogleSignIn.email = "g-${System.nanoTime()}@example.com"
        a.click(R.id.btn_google_signin)
        assertEquals(main, nextStarted())
        assertTrue(prefs.getBoolean("key_session", false))
    }

    @Test fun pairingReportsExpiryAndOpensMainOnceApproved() {
        loginScreen().click(R.id.text_add_device)
        pairingCode()
        @Suppress("UNCHECKED_CAST")
        val pairings = BackendServer::class.java.getDeclaredField("pairings").apply { isAccessible = true }
            .get(Backend.server()) as Map<String, JSONObject>
        // Setting each pairing's "exp" to 0 puts its expiry in the past, so the screen's polling
        // reports the expired message in its dialog.
        pairings.values.forEach { it.put("exp", 0) }
        waitFor("expiry") { dialogMessage() == str(R.string.login_pairing_expired) }

        val approver = approverKey(newAccount("pair"))
        loginScreen().click(R.id.text_add_device)
        // The approver is another device of an existing account; its signed approval of the shown
        // code lets the waiting screen open the main activity.
        approve(approver, pairingCode())
        assertEquals(main, nextStarted())
    }

    @Test fun storedSessionOnStart() {
        prefs.edit().putString("server", Backend.tunnelAddress()).putString("auth_proxy_port", "${Backend.authPort()}").apply()
        // A stored device key alone, with server and port saved, is enough to skip the form and
        // open the main activity.
        SecurePrefs.putString(app, "active_device_key", "k")
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(main, nextStarted())
        SecurePrefs.remove(app, "active_device_key")

        val token = runBlocking {
            // A real access token is fetched from the login endpoint so the second start has a
            // token the server accepts.
            Http.postJson("$authBase/auth/login", JSONObject().put("email", newAccount("tok")).put("password", PW).put("apiKey", "k"))
        }.getString("accessToken")
        SecurePrefs.putString(app, "active_token", token)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(main, nextStarted())

        // The server does not accept this token, so the screen deletes it and stays open.
        SecurePrefs.putString(app, "active_token", "expired")
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor("token dropped") { SecurePrefs.getString(app, "active_token").isEmpty() }
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test fun firstStartDiscoversServer() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("discovered server") {
            a.findViewById<EditText>(R.id.input_server_url).text.toString() == Backend.tunnelAddress()
        }
    }

    @Test fun deviceHeaderIsCheckedByTheServer() {
        useHttps()
        val email = newAccount("hdr")
        login(email)
        assertEquals(main, nextStarted())
        // The plain request, with no extra headers, already gets 200 and the signed-in account's
        // config.
        val (code, body) = runBlocking { Http.getRaw("$authBase/config") }
        assertEquals(200, code)
        assertTrue(body.contains(email))
        // The signature time is in seconds.
        val ts = System.currentTimeMillis() / 1000
        val good = Mobile.signDeviceHeader(DeviceIdentity.keyHex(app), "GET", "127.0.0.1:${Backend.authPort()}", "/config", ts, "")
        // Replaces the last character with one that surely differs, for example "…a0" becomes
        // "…a1" and "…a7" becomes "…a0", so the header is well formed but fails verification.
        val bad = good.dropLast(1) + (if (good.endsWith("0")) "1" else "0")
        assertEquals(401, runBlocking { Http.getRaw("$authBase/config", mapOf("Phantom-Device" to bad)) }.first)
    }

    // Returns the message only of the latest dialog, and only when that dialog is an AlertDialog
    // still showing; otherwise it returns null.
    private fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun pairingCode(): String {
        // Waits for six digits in a row in the dialog text, then pulls out the first such run, for
        // example "Code 482913" gives "482913".
        waitFor("pairing code") { dialogMessage()?.contains(Regex("\\d{6}")) == true }
        return Regex("\\d{6}").find(dialogMessage()!!)!!.value
    }

    /** Another device of the account: its own identity key, signed in with v2 fields. */
    private fun approverKey(email: String): String {
        val k = Mobile.generateIdentityKey()
        val ts = System.currentTimeMillis() / 1000
        runBlocking {
            // The v2 login posts the new key's public half with a signed proof over the timestamp,
            // which binds that key to the account; the response is not needed.
            Http.postJson("$authBase/auth/v2/login", JSONObject().put("email", email).put("password", PW)
                .put("devicePub", Mobile.devicePublicKey(k)).put("ts", ts).put("deviceSig", Mobile.signEnrollProof(k, ts)))
        }
        return k
    }

    /** The approving app's signed POST /auth/v2/pair/approve. */
    private fun approve(key: String, code: String) {
        val own = Http.identityProvider
        // Swaps the identity used by Http for the approver's key only for this request; the
        // finally block puts the app's own identity back even if the request throws.
        Http.identityProvider = { key }
        try {
            runBlocking { Http.postJson("$authBase/auth/v2/pair/approve", JSONObject().put("code", code)) }
        } finally {
            Http.identityProvider = own
        }
    }

    private companion object {
        const val TOTP_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // base32 of "12345678901234567890"

        /** RFC 6238 code [offset] steps from now (offset 1 is not accepted yet). */
        fun totp(offset: Int): String {
            val mac = Mac.getInstance("HmacSHA1")
            // The HMAC key is the ASCII bytes of this string, the same secret that TOTP_SECRET
            // encodes for the server.
            mac.init(SecretKeySpec("12345678901234567890".toByteArray(), "HmacSHA1"))
            // One step is 30 seconds, and each offset unit adds two steps: at 90,000 ms, offset 0
            // gives step 3 and offset 1 gives step 5, a code one minute ahead.
            val step = System.currentTimeMillis() / 30_000 + offset * 2
            // The step counter is hashed as an 8-byte big-endian value, the byte order ByteBuffer
            // uses by default.
            val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
            // Dynamic truncation starts at the offset named by the low four bits of the last hash
            // byte, which is 0 to 15, so four bytes are always available in the 20-byte SHA-1
            // result.
            val o = h.last().toInt() and 0xf
            // Reads those four bytes big-endian and clears the top bit, which gives a non-negative
            // 31-bit number.
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            // Keeps the last six decimal digits and pads with zeros, so 1234 becomes "001234".
            return "%06d".format(bin % 1_000_000)
        }
    }
}
