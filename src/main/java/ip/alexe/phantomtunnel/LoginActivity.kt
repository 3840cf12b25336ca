/*
 * Drives the sign-in screen: it restores an existing session or signs the user in, and then hands
 * off to MainActivity. Each flow reads the server and auth proxy port fields and saves them to
 * "pt_prefs". It then takes one of three routes. The reality route goes through
 * Mobile.authBootstrap. The v2 key-first route signs requests with a device key through v2Post.
 * The legacy route stores a bearer token. On success it saves the returned config into preferences
 * and calls openMain. pendingSessionId carries the server's 2FA session from the first password
 * step into attemptTotpLogin, and attemptLogin clears it at the start of every new attempt.
 */
package ip.alexe.phantomtunnel

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import ip.alexe.phantomtunnel.databinding.ActivityLoginBinding
import ip.alexe.phantomtunnel.mobile.Config
import ip.alexe.phantomtunnel.mobile.Mobile
import ip.alexe.phantomtunnel.veil.Veil
import ip.alexe.phantomtunnel.veil.VeilDirection

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Holds only the remembered email. Server, transport and session flags live in mainPrefs, and
     * tokens and keys go through SecurePrefs.
     */
    private val prefs by lazy { getSharedPreferences("pt_login", MODE_PRIVATE) }
    private val mainPrefs by lazy { getSharedPreferences("pt_prefs", MODE_PRIVATE) }

    /**
     * Set when a response asks for 2FA, and sent back with the TOTP code only when it is not
     * blank.
     */
    private var pendingSessionId: String? = null

    companion object {
        const val DEFAULT_SERVER = "api2.vpn-server.example:8446"
        const val DEFAULT_DISCOVERY_URL = "http://203.0.113.10:7070/v1/servers"

        // Cancel of the pairing dialog, as DialogClickListener (kind 1) calls it.
        @JvmStatic
        fun onPairingDialogCancel(cancelled: kotlin.jvm.internal.Ref.BooleanRef, dialog: DialogInterface, which: Int) {
            cancelled.element = true
        }
    }

    /**
     * Thrown by post on a 401 and by realitySignIn on an "invalid email or password" failure, so
     * that friendlyError shows the invalid-credentials text instead of a raw message.
     */
    class AuthException(msg: String) : Exception(msg)

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /**
         * A blank or missing saved server falls back to DEFAULT_SERVER, so the field is never
         * empty on first launch.
         */
        binding.inputServerUrl.setText(mainPrefs.getString("server", "").let {
            if (it.isNullOrBlank()) DEFAULT_SERVER else it
        })
        binding.inputEmail.setText(prefs.getString("saved_email", ""))
        binding.inputAuthProxyPort.setText(mainPrefs.getString("auth_proxy_port", ""))
        /**
         * Reality sign-in goes through Mobile.authBootstrap rather than authBaseUrl, so the auth
         * proxy port field is hidden then. An unset "transport" preference reads as 5, which is
         * reality.
         */
        binding.layoutAuthProxyPort.visibility =
            if (isRealityTransport()) android.view.View.GONE else android.view.View.VISIBLE

        binding.btnLogin.setOnClickListener { attemptLogin() }
        binding.btnVerifyTotp.setOnClickListener { attemptTotpLogin() }
        binding.textHaveInvite.setOnClickListener {
            Veil.startActivity(this, Intent(this, JoinActivity::class.java))
        }
        binding.textCreateAccount.setOnClickListener {
            Veil.startActivity(this, Intent(this, RegisterActivity::class.java))
        }
        binding.textAddDevice.setOnClickListener { startPairing() }
        binding.textPrivacy.setOnClickListener { LegalActivity.open(this, LegalActivity.DOC_PRIVACY) }
        binding.btnGoogleSignin.setOnClickListener { attemptGoogleSignIn() }

        val token = SecurePrefs.getString(this, "active_token")

        // Key-first account with a live key (on-device or adopted) — no token
        // exists to restore; go straight to the app like token accounts do.
        if (SecurePrefs.getString(this, "active_device_key").isNotBlank() ||
            mainPrefs.getBoolean("key_session", false)) {
            openMain(animate = false)
            return
        }

        /**
         * Checking with the server takes network time, so the form is locked until the answer
         * arrives. An expired token is removed and the user stays on the login form. A token that
         * is still valid goes straight to MainActivity without animation.
         */
        if (token.isNotBlank()) {
            // Validate the token before trusting it.
            setLoading(true, getString(R.string.login_checking_session))
            lifecycleScope.launch {
                val expired = withContext(Dispatchers.IO) {
                    storedTokenIsExpired(token)
                }
                setLoading(false)
                if (expired) {
                    SecurePrefs.remove(this@LoginActivity, "active_token")
                } else {
                    openMain(animate = false)
                }
            }
            return
        }

        /**
         * Discovery runs only when no server has been saved. Its result replaces the field only if
         * the field still holds DEFAULT_SERVER. If the user has already typed another address,
         * that address is kept.
         */
        if (mainPrefs.getString("server", "").isNullOrBlank()) {
            lifecycleScope.launch {
                val discovered = withContext(Dispatchers.IO) { Http.discover(DEFAULT_DISCOVERY_URL) }
                if (discovered != null && binding.inputServerUrl.text.toString() == DEFAULT_SERVER) {
                    binding.inputServerUrl.setText(discovered)
                }
            }
        }
    }

    // ── Sign-in flows ─────────────────────────────────────────────────────────

    private fun attemptLogin() {
        // Checks run in order: the server must be present, then the email and password, then the
        // email format. The first failure stops the attempt and nothing is saved.
        val serverAddr = binding.inputServerUrl.text.toString().trim()
        val email = binding.inputEmail.text.toString().trim()
        val password = binding.inputPassword.text.toString()
        if (serverAddr.isEmpty()) {
            toast(getString(R.string.login_enter_server))
            return
        }
        if (email.isEmpty() || password.isEmpty()) {
            toast(getString(R.string.login_email_password_required))
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.inputEmail.error = getString(R.string.login_invalid_email)
            return
        }
        // The email, server and proxy port are saved before the request, so they are kept even if
        // sign-in fails.
        prefs.edit().putString("saved_email", email).apply()
        mainPrefs.edit().putString("server", serverAddr).apply()
        mainPrefs.edit().putString("auth_proxy_port", binding.inputAuthProxyPort.text.toString().trim()).apply()
        setLoading(true, getString(R.string.login_signing_in))
        // Clears any 2FA session left over from an earlier attempt, so a stale sessionId is never
        // sent with a new TOTP code.
        pendingSessionId = null

        lifecycleScope.launch {
            try {
                if (isRealityTransport()) {
                    // realitySignIn returns null when 2FA is needed. It returns "" for a key-first
                    // session and a token otherwise; both of the last two open the main screen.
                    val token = realitySignIn(serverAddr, email, password, null, null)
                    setLoading(false)
                    if (token == null) show2FA() else openMain(animate = true)
                    return@launch
                }
                // The v2 response carries no access token. persistV2Session marks a key session
                // instead, and the config is then fetched with a null token.
                if (v2SignInEnabled()) {
                    val resp = v2Post(
                        authBaseUrl(),
                        "/auth/v2/login",
                        JSONObject().put("email", email).put("password", password),
                    )
                    // The 2FA check comes before the approval check. A response that asks for both
                    // shows the TOTP form.
                    if (resp.optBoolean("requires2FA")) {
                        pendingSessionId = resp.optString("sessionId", "")
                        setLoading(false)
                        show2FA()
                        return@launch
                    }
                    if (resp.optBoolean("requiresApproval")) {
                        setLoading(false)
                        toast(getString(R.string.login_pending_approval))
                        return@launch
                    }
                    persistV2Session(resp)
                    setLoading(true, getString(R.string.login_fetching_config))
                    fetchVpnConfig(authBaseUrl(), null)
                    setLoading(false)
                    openMain(animate = true)
                    return@launch
                }
                val body = JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("apiKey", "YOUR_API_KEY")
                // Legacy route: it needs a non-blank accessToken, which is stored securely and
                // then used as the bearer token for fetchVpnConfig.
                val resp = post(authBaseUrl() + "/auth/login", body)
                if (resp.optBoolean("requires2FA")) {
                    pendingSessionId = resp.optString("sessionId", "")
                    setLoading(false)
                    show2FA()
                    return@launch
                }
                if (resp.optBoolean("requiresApproval")) {
                    setLoading(false)
                    toast(getString(R.string.login_pending_approval))
                    return@launch
                }
                val token = resp.optString("accessToken", "")
                if (token.isBlank()) throw Exception(getString(R.string.login_no_access_token))
                SecurePrefs.putString(this@LoginActivity, "active_token", token)
                setLoading(true, getString(R.string.login_fetching_config))
                fetchVpnConfig(authBaseUrl(), token)
                setLoading(false)
                openMain(animate = true)
            } catch (e: Exception) {
                Log.e("LoginActivity", "Login failed", e)
                setLoading(false)
                toast(friendlyError(e))
            }
        }
    }

    /**
     * Unlike attemptLogin, this needs only the server field. The email and password are neither
     * read nor saved.
     */
    private fun attemptGoogleSignIn() {
        val serverAddr = binding.inputServerUrl.text.toString().trim()
        if (serverAddr.isEmpty()) {
            toast(getString(R.string.login_enter_server))
            return
        }
        mainPrefs.edit().putString("server", serverAddr).apply()
        mainPrefs.edit().putString("auth_proxy_port", binding.inputAuthProxyPort.text.toString().trim()).apply()
        setLoading(true, getString(R.string.login_signing_in))

        lifecycleScope.launch {
            try {
                val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val result = CredentialManager.create(this@LoginActivity)
                    .getCredential(this@LoginActivity, request)
                val credential = result.credential
                // Any other credential type counts as a failed sign-in, so only a Google ID token
                // credential moves on to the server.
                if (credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    throw Exception(getString(R.string.login_failed_generic))
                }
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken

                if (isRealityTransport()) {
                    // The token that googleRealitySignIn returns is not used here. Both the
                    // key-first and token outcomes simply open the main screen.
                    googleRealitySignIn(serverAddr, idToken)
                    setLoading(false)
                    openMain(animate = true)
                    return@launch
                }
                if (v2SignInEnabled()) {
                    val resp = v2Post(authBaseUrl(), "/auth/v2/google", JSONObject().put("idToken", idToken))
                    persistV2Session(resp)
                    setLoading(true, getString(R.string.login_fetching_config))
                    fetchVpnConfig(authBaseUrl(), null)
                    setLoading(false)
                    openMain(animate = true)
                    return@launch
                }
                val body = JSONObject()
                    .put("credential", idToken)
                    .put("apiKey", "YOUR_API_KEY")
                val resp = post(authBaseUrl() + "/auth/google", body)
                val token = resp.optString("accessToken", "")
                if (token.isBlank()) throw Exception(getString(R.string.login_no_access_token))
                SecurePrefs.putString(this@LoginActivity, "active_token", token)
                setLoading(true, getString(R.string.login_fetching_config))
                fetchVpnConfig(authBaseUrl(), token)
                setLoading(false)
                openMain(animate = true)
            } catch (e: GetCredentialCancellationException) {
                setLoading(false)
            } catch (e: GetCredentialException) {
                Log.e("LoginActivity", "Google sign-in failed", e)
                setLoading(false)
                toast(e.message ?: getString(R.string.login_failed_generic))
            } catch (e: Exception) {
                Log.e("LoginActivity", "Google sign-in failed", e)
                setLoading(false)
                toast(friendlyError(e))
            }
        }
    }

    /**
     * This reads the same email and password fields as attemptLogin, so the TOTP step resends the
     * full credentials, not just the code.
     */
    private fun attemptTotpLogin() {
        val email = binding.inputEmail.text.toString().trim()
        val password = binding.inputPassword.text.toString()
        val totp = binding.inputTotp.text.toString().trim()
        // The code must be exactly six ASCII-or-Unicode digits. For example, "12345" or "12a456"
        // sets a field error and sends nothing.
        if (totp.length != 6 || !totp.all { it.isDigit() }) {
            binding.inputTotp.error = getString(R.string.login_enter_totp)
            return
        }
        setLoading(true, getString(R.string.login_verifying))

        lifecycleScope.launch {
            try {
                if (isRealityTransport()) {
                    val server = binding.inputServerUrl.text.toString().trim()
                    val token = realitySignIn(server, email, password, totp, pendingSessionId)
                    setLoading(false)
                    if (token == null) {
                        // A second 2FA request after the code was sent means the code was not
                        // accepted, so the user is asked again.
                        toast(getString(R.string.login_enter_totp_toast))
                    } else {
                        openMain(animate = true)
                    }
                    return@launch
                }
                if (v2SignInEnabled()) {
                    val body = JSONObject()
                        .put("email", email)
                        .put("password", password)
                        .put("totpCode", totp)
                    // Merged into the body before v2Post adds the device fields.
                    pendingSessionId?.takeIf { it.isNotBlank() }?.let { body.put("sessionId", it) }
                    val resp = v2Post(authBaseUrl(), "/auth/v2/login", body)
                    // The server asking for 2FA again means the code was wrong. The form stays up
                    // and pendingSessionId keeps its old value.
                    if (resp.optBoolean("requires2FA")) {
                        setLoading(false)
                        toast(getString(R.string.login_enter_totp_toast))
                        return@launch
                    }
                    persistV2Session(resp)
                    setLoading(true, getString(R.string.login_fetching_config))
                    fetchVpnConfig(authBaseUrl(), null)
                    setLoading(false)
                    openMain(animate = true)
                    return@launch
                }
                val body = JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("apiKey", "YOUR_API_KEY")
                    .put("totpCode", totp)
                pendingSessionId?.takeIf { it.isNotBlank() }?.let { body.put("sessionId", it) }
                val resp = post(authBaseUrl() + "/auth/login", body)
                val token = resp.optString("accessToken", "")
                if (token.isBlank()) throw Exception(getString(R.string.login_no_access_token_2fa))
                SecurePrefs.putString(this@LoginActivity, "active_token", token)
                setLoading(true, getString(R.string.login_fetching_config))
                fetchVpnConfig(authBaseUrl(), token)
                setLoading(false)
                openMain(animate = true)
            } catch (e: Exception) {
                Log.e("LoginActivity", "2FA failed", e)
                setLoading(false)
                toast(friendlyError(e))
            }
        }
    }

    /**
     * Pairing adds this device to an account that is signed in elsewhere. The server returns a
     * code to show the user, plus a pairingId and secret that are then used to poll for approval.
     */
    private fun startPairing() {
        val serverAddr = binding.inputServerUrl.text.toString().trim()
        if (serverAddr.isEmpty()) {
            toast(getString(R.string.login_enter_server))
            return
        }
        mainPrefs.edit().putString("server", serverAddr).apply()
        mainPrefs.edit().putString("auth_proxy_port", binding.inputAuthProxyPort.text.toString().trim()).apply()
        setLoading(true, getString(R.string.login_pairing_start))

        lifecycleScope.launch {
            val baseUrl = authBaseUrl()
            // The base URL and TLS flag are read on the main thread, before the switch to IO,
            // because they come from views and preferences.
            val skip = authTlsSkipVerify()
            val started = try {
                withContext(Dispatchers.IO) { startPairingRequest(baseUrl, skip, this@LoginActivity) }
            } catch (e: Exception) {
                Log.e("LoginActivity", "pairing start failed", e)
                setLoading(false)
                toast(getString(R.string.login_pairing_failed))
                return@launch
            }
            setLoading(false)
            val pairingId = started.optString("pairingId")
            val code = started.optString("code")
            val secret = started.optString("secret")
            // All three values are needed: the code is shown to the user, and the pairingId and
            // secret form the status URL. A response missing any of them is treated as a failure.
            if (pairingId.isNotBlank() && code.isNotBlank() && secret.isNotBlank()) {
                showPairingDialog(pairingId, code, secret)
                return@launch
            }
            toast(getString(R.string.login_pairing_failed))
        }
    }

    // ── Network helpers ───────────────────────────────────────────────────────

    // https://<server host>:<auth proxy port, 8445 when empty>
    private fun authBaseUrl(): String {
        val server = binding.inputServerUrl.text.toString().trim()
        val host = (if (server.contains("://")) server.substringAfter("://") else server).substringBefore(":")
        val port = binding.inputAuthProxyPort.text.toString().trim()
        return "https://$host:${if (port.isEmpty()) "8445" else port}"
    }

    private fun authTlsSkipVerify(): Boolean = Dist.tlsSkip(mainPrefs)

    /**
     * Receives the raw, untrimmed field texts. In onCreate these are the values just loaded from
     * preferences.
     */
    internal suspend fun storedTokenIsExpired(token: String): Boolean =
        SessionAuth.storedTokenIsExpired(
            binding.inputServerUrl.text.toString(),
            binding.inputAuthProxyPort.text.toString(),
            authTlsSkipVerify(),
            token,
        )

    private suspend fun post(url: String, body: JSONObject): JSONObject {
        return try {
            Http.postJson(url, body, mapOf("Accept" to "application/json"), authTlsSkipVerify())
        } catch (e: Http.HttpException) {
            // Only 401 is mapped to AuthException. Other HTTP errors are rethrown unchanged, so
            // v2Post can still check for 409.
            if (e.code == 401) throw AuthException("Invalid credentials") else throw e
        }
    }

    /**
     * Key-first sign-in is on unless the preference was explicitly stored as false.
     */
    private fun v2SignInEnabled(): Boolean = mainPrefs.getBoolean("key_first", true)

    private fun v2DeviceFields(): JSONObject {
        val keyHex = DeviceIdentity.keyHex(this)
        // The timestamp is in whole seconds, and the enroll proof signs it together with the
        // device key, so each call makes a fresh signature.
        val ts = System.currentTimeMillis() / 1000
        // trim keeps the name from ending in a space when MODEL is empty.
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        return JSONObject()
            .put("devicePub", Mobile.devicePublicKey(keyHex))
            .put("ts", ts)
            .put("deviceSig", Mobile.signEnrollProof(keyHex, ts))
            .put("deviceName", deviceName)
            .put("platform", "android")
            .put("appVersion", "1.0.838")
    }

    // Posts with the device fields; if the device key is bound to another
    // account, wipes it and retries once with a fresh key.
    private suspend fun v2Post(baseUrl: String, path: String, body: JSONObject): JSONObject {
        val fields = v2DeviceFields()
        // Writes straight into the caller's body, so any keys with the same names are overwritten.
        for (k in fields.keys()) body.put(k, fields.get(k))
        return try {
            post(baseUrl + path, body)
        } catch (e: Http.HttpException) {
            // Only the 409 "belongs to another account" case is retried. A second failure after
            // wiping the key is not caught and reaches the caller.
            if (!keyOfAnotherAccount(e)) throw e
            Log.i("LoginActivity", "device key belongs to another account \u2014 signing in with a new key")
            DeviceIdentity.wipe(this)
            // Built after the wipe, so it carries the new key and a new timestamp and signature,
            // replacing the old fields in the same body.
            val fresh = v2DeviceFields()
            for (k in fresh.keys()) body.put(k, fresh.get(k))
            post(baseUrl + path, body)
        }
    }

    /**
     * Removing "active_token" makes onCreate restore this account through the key-session check
     * instead of validating a token.
     */
    private fun persistV2Session(resp: JSONObject) {
        SecurePrefs.remove(this, "active_token")
        mainPrefs.edit().putBoolean("key_first", true).putBoolean("key_session", true).apply()
        if (resp.has("servers")) persistBootstrapConfig(resp)
    }

    /**
     * Every failure is only logged. Sign-in still continues to the main screen with whatever
     * config was already stored.
     */
    private suspend fun fetchVpnConfig(baseUrl: String, token: String?) {
        try {
            // The HTTP code is checked instead of throwing, so a non-2xx answer leaves every
            // stored setting as it was.
            val (code, body) = withContext(Dispatchers.IO) {
                Http.getVpnConfig(this@LoginActivity, baseUrl, token, authTlsSkipVerify())
            }
            Log.i("LoginActivity", "fetchVpnConfig: HTTP $code")
            if (code in 200..299) {
                val json = JSONObject(body)
                val servers = json.optJSONArray("servers")
                if (servers != null && servers.length() > 0) {
                    val list = (0 until servers.length()).map { servers.getString(it) }
                    mainPrefs.edit().putString("discovered_servers", list.joinToString(",")).apply()
                    // The first listed server becomes the active one. For example, ["a:1","b:2"]
                    // stores "a:1,b:2" and server "a:1".
                    mainPrefs.edit().putString("server", list[0]).apply()
                }
                val key = json.optString("key", "")
                if (key.isNotBlank()) SecurePrefs.putString(this, "active_key", key)

                json.optString("transport", "").takeIf { it.isNotBlank() }?.let { v ->
                    listOf("tcp", "ws", "http2", "quic", "quic+tcp").indexOf(v.lowercase()).takeIf { it >= 0 }?.let {
                        mainPrefs.edit().putInt("transport", it).apply()
                    }
                }
                json.optString("obfs", "").takeIf { it.isNotBlank() }?.let { v ->
                    listOf("none", "padding", "adaptive", "noise").indexOf(v.lowercase()).takeIf { it >= 0 }?.let {
                        mainPrefs.edit().putInt("obfs", it).putBoolean("obfs_manual", false).apply()
                    }
                }
                if (json.has("tls")) {
                    mainPrefs.edit().putBoolean("tls", json.optBoolean("tls")).apply()
                } else {
                    // If the config has no "tls" field, TLS is switched on.
                    mainPrefs.edit().putBoolean("tls", true).apply()
                }

                val discUrl = json.optString("discovery_url", "")
                if (discUrl.isNotBlank()) mainPrefs.edit().putString("discovery_url", discUrl).apply()

                // These four keys are always rewritten. A missing field becomes an empty array or
                // string, or false, so values left from a previous account are replaced.
                mainPrefs.edit().putString("networks_json", (json.optJSONArray("networks") ?: JSONArray()).toString()).apply()
                mainPrefs.edit().putString("fleet_console_url", json.optString("fleet_console_url", "")).apply()
                mainPrefs.edit().putString("update_base_url", json.optString("update_base_url", "")).apply()
                mainPrefs.edit().putBoolean("is_admin", json.optBoolean("is_admin", false)).apply()
            }
        } catch (e: Exception) {
            Log.w("LoginActivity", "fetchVpnConfig: ${e.message}")
        }
    }

    // ── UI helpers ────────────────────────────────────────────────────────────

    private fun setLoading(loading: Boolean, message: String = "") {
        binding.progressLogin.visibility = if (loading) View.VISIBLE else View.GONE
        binding.textLoginStatus.text = message
        binding.textLoginStatus.visibility = if (loading && message.isNotEmpty()) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !loading
        binding.btnVerifyTotp.isEnabled = !loading
        binding.inputEmail.isEnabled = !loading
        binding.inputPassword.isEnabled = !loading
        binding.inputTotp.isEnabled = !loading
        binding.inputServerUrl.isEnabled = !loading
    }

    /**
     * Swaps the Sign-in button for the TOTP field and its Verify button. Nothing here reverses
     * this swap.
     */
    private fun show2FA() {
        binding.inputTotp.visibility = View.VISIBLE
        binding.btnVerifyTotp.visibility = View.VISIBLE
        binding.btnLogin.visibility = View.GONE
        binding.inputTotp.requestFocus()
        toast(getString(R.string.login_enter_totp_toast))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun isRealityTransport(): Boolean {
        // The stored "transport" value is an index into transportNames. The default 5 is
        // "reality", and any index past the end reads as not reality.
        return transportNames.getOrNull(mainPrefs.getInt("transport", 5)) == "reality"
    }

    /**
     * Index order must match the "transport" values that persistBootstrapConfig stores.
     */
    private val transportNames = listOf("tcp", "ws", "http2", "quic", "quic+tcp", "reality")
    /**
     * Indexed by the "reality_fingerprint" preference.
     */
    private val realityFingerprints = listOf("chrome", "firefox", "safari")

    // A 409 whose message is "belongs to another account".
    private fun keyOfAnotherAccount(e: Http.HttpException): Boolean =
        e.code == 409 && (e.message ?: "").contains("belongs to another account")

    // Device identity fields sent with the enroll request: the v2 flag and the fields of
    // v2DeviceFields (the public key and a signed enroll proof, never the private key).
    private fun addV2Fields(body: JSONObject) {
        body.put("v2", true)
        val fields = v2DeviceFields()
        for (k in fields.keys()) body.put(k, fields.get(k))
    }

    /**
     * Reads the camelCase keys from bootstrap or v2 responses, where fetchVpnConfig reads
     * snake_case keys. Servers, key, transport, obfs and the trailing four keys work the same way
     * as there. One difference is that a missing "tls" leaves the stored setting unchanged.
     */
    private fun persistBootstrapConfig(resp: JSONObject) {
        val servers = resp.optJSONArray("servers")
        if (servers != null && servers.length() > 0) {
            val list = (0 until servers.length()).map { servers.getString(it) }
            mainPrefs.edit().putString("discovered_servers", list.joinToString(","))
                .putString("server", list[0]).apply()
        }
        val key = resp.optString("key", "")
        if (key.isNotBlank()) SecurePrefs.putString(this, "active_key", key)

        resp.optString("transport", "").takeIf { it.isNotBlank() }?.let { v ->
            transportNames.indexOf(v.lowercase()).takeIf { it >= 0 }?.let {
                mainPrefs.edit().putInt("transport", it).apply()
            }
        }
        resp.optString("obfs", "").takeIf { it.isNotBlank() }?.let { v ->
            listOf("none", "padding", "adaptive", "noise").indexOf(v.lowercase()).takeIf { it >= 0 }?.let {
                mainPrefs.edit().putInt("obfs", it).putBoolean("obfs_manual", false).apply()
            }
        }
        if (resp.has("tls")) mainPrefs.edit().putBoolean("tls", resp.optBoolean("tls")).apply()

        val discUrl = resp.optString("discoveryURL", "")
        if (discUrl.isNotBlank()) mainPrefs.edit().putString("discovery_url", discUrl).apply()

        mainPrefs.edit().putString("networks_json", (resp.optJSONArray("networks") ?: JSONArray()).toString()).apply()
        mainPrefs.edit().putString("fleet_console_url", resp.optString("fleetConsoleURL", "")).apply()
        mainPrefs.edit().putString("update_base_url", resp.optString("updateBaseURL", "")).apply()
        mainPrefs.edit().putBoolean("is_admin", resp.optBoolean("isAdmin", false)).apply()
    }

    /**
     * The request body is sent as a JSON string through the reality-configured
     * Mobile.authBootstrap call on the IO dispatcher. The string that comes back is parsed as
     * JSON, so a non-JSON reply throws.
     */
    private suspend fun realityBootstrap(server: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            JSONObject(Mobile.authBootstrap(
                realityConfig(server),
                body.toString(),
            ))
        }

    private suspend fun googleRealitySignIn(
        server: String,
        credential: String,
    ): String {
        // v2 device fields are added only when key-first sign-in is on. The server's "keyFirst"
        // answer then decides which of the two session kinds is saved.
        val body = JSONObject().put("googleCredential", credential)
        if (v2SignInEnabled()) addV2Fields(body)
        val resp = realityBootstrap(server, body)
        if (resp.optBoolean("keyFirst")) {
            persistV2Session(resp)
            // An empty string means a key session was saved and no token exists.
            return ""
        }
        val token = resp.optString("accessToken", "")
        if (token.isBlank()) throw Exception(getString(R.string.login_no_access_token))
        SecurePrefs.putString(this, "active_token", token)
        persistBootstrapConfig(resp)
        return token
    }

    /**
     * Clearing the task means Back cannot return to the login screen. skip_biometric_once is true
     * only after a sign-in the user just made, not when a session is restored at launch.
     */
    private fun openMain(animate: Boolean) {
        Veil.startActivity(
            this,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("skip_biometric_once", animate),
            if (animate) Veil.from(binding.btnLogin) else VeilDirection.FromRight,
            true, animate,
        )
    }

    private fun realityConfig(server: String): Config {
        val cfg = Config()
        cfg.server = server
        cfg.transport = "reality"
        // Each reality value comes from a preference, with the built-in value passed to
        // getStringOrDefault as the default.
        cfg.realityPublicKey = mainPrefs.getStringOrDefault(
            "reality_public_key",
            "jEq5-FCIFGQU0GW0vgq_bt0MaWzGBPhYOWfrbssWiHA",
        )
        cfg.realityShortID = mainPrefs.getStringOrDefault(
            "reality_short_id",
            "3bea9ffdea402352",
        )
        cfg.realityServerName = mainPrefs.getStringOrDefault(
            "reality_server_name",
            "addons.mozilla.org",
        )
        val fpIndex = mainPrefs.getInt("reality_fingerprint", 0)
        // An index outside the three known fingerprints falls back to "chrome". For example, 7
        // gives "chrome".
        cfg.realityFingerprint = realityFingerprints.getOrElse(fpIndex) { "chrome" }
        return cfg
    }

    /**
     * Returns null when 2FA is needed, and then pendingSessionId holds the server's session.
     * Returns "" for a key-first session, or the stored access token otherwise.
     */
    private suspend fun realitySignIn(
        server: String,
        email: String,
        password: String,
        totpCode: String?,
        sessionId: String?,
    ): String? {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        if (!totpCode.isNullOrBlank()) body.put("totpCode", totpCode)
        if (!sessionId.isNullOrBlank()) body.put("sessionId", sessionId)
        if (v2SignInEnabled()) addV2Fields(body)
        val resp = try {
            realityBootstrap(server, body)
        } catch (e: Exception) {
            // The text match ignores case. Only this failure becomes AuthException; network and
            // other errors pass through unchanged.
            if ((e.message ?: "").contains("invalid email or password", true))
                throw AuthException(getString(R.string.login_invalid_credentials))
            throw e
        }

        if (resp.optBoolean("requires2FA")) {
            pendingSessionId = resp.optString("sessionId", "")
            return null
        }
        if (resp.optBoolean("keyFirst")) {
            persistV2Session(resp)
            return ""
        }
        val token = resp.optString("accessToken", "")
        if (token.isBlank()) throw Exception(getString(R.string.login_no_access_token))
        SecurePrefs.putString(this, "active_token", token)
        persistBootstrapConfig(resp)
        return token
    }

    private fun showPairingDialog(pairingId: String, code: String, secret: String) {
        // Shared between the negative button listener, the dialog's cancel listener and the
        // polling loop. Either way of closing the dialog stops the polling at its next check.
        val cancelled = kotlin.jvm.internal.Ref.BooleanRef()
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.login_pairing_title))
            .setMessage(getString(R.string.login_pairing_message, code))
            .setNegativeButton(android.R.string.cancel, DialogClickListener(1, cancelled))
            .create()
        dialog.setOnCancelListener { cancelled.element = true }
        dialog.show()

        lifecycleScope.launch {
            val statusUrl = "${authBaseUrl()}/auth/v2/pair/status" +
                "?pairingId=${Uri.encode(pairingId)}&secret=${Uri.encode(secret)}"
            // Polling lasts at most five minutes (300,000 ms). With a 2-second delay before each
            // request, that is about 150 status checks.
            val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
            // The cancelled, finishing and deadline conditions are checked only at the top of the
            // loop, so a request already in progress still completes.
            while (!cancelled.element && !isFinishing && System.currentTimeMillis() < deadline) {
                delay(2_000)
                val (status, _) = withContext(Dispatchers.IO) {
                    Http.getWithStatus(statusUrl, authTlsSkipVerify())
                }
                // Approval makes a key session, the same as persistV2Session, but without any
                // bootstrap config. The config comes from fetchVpnConfig with a null token.
                if (status == 200) {
                    SecurePrefs.remove(this@LoginActivity, "active_token")
                    mainPrefs.edit().putBoolean("key_first", true).putBoolean("key_session", true).apply()
                    if (dialog.isShowing) dialog.dismiss()
                    setLoading(true, getString(R.string.login_fetching_config))
                    fetchVpnConfig(authBaseUrl(), null)
                    setLoading(false)
                    openMain(animate = true)
                    return@launch
                }
                // 404 and 410 end polling and leave the dialog open with an expiry message. Any
                // other status keeps polling until the deadline.
                if (status == 404 || status == 410) {
                    dialog.setMessage(getString(R.string.login_pairing_expired))
                    return@launch
                }
            }
        }
    }

    /**
     * AuthException is checked first. Any exception type not listed shows its own message, or the
     * generic failure text if it has none.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is AuthException      -> getString(R.string.login_invalid_credentials)
        is UnknownHostException -> getString(R.string.err_cannot_reach_server)
        is SocketTimeoutException -> getString(R.string.err_connection_timed_out)
        is ConnectException   -> getString(R.string.err_connection_refused)
        is SSLHandshakeException -> getString(R.string.err_tls_check_cert)
        else                  -> e.message ?: getString(R.string.login_failed_generic)
    }
}
