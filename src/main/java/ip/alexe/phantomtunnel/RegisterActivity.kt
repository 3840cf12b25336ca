package ip.alexe.phantomtunnel

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivityRegisterBinding
import ip.alexe.phantomtunnel.mobile.Config
import ip.alexe.phantomtunnel.mobile.Mobile
import ip.alexe.phantomtunnel.veil.Veil
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Self-serve registration for an end user. Depending on the settings the account is created
 * through the REALITY tunnel, the v2 auth-proxy endpoint or the legacy `/auth/register` endpoint.
 * On success the session and config are stored and the main screen opens; accounts that need
 * operator approval get a dialog and go back to sign-in instead.
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var b: ActivityRegisterBinding

    /**
     * Two preference files are used: pt_prefs holds the connection settings, and PREFS holds only
     * the saved sign-in email.
     */
    private val mainPrefs by lazy { getSharedPreferences("pt_prefs", MODE_PRIVATE) }
    private val loginPrefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    // Index order matches the int stored in the "transport" / "obfs" prefs.
    private val TRANSPORTS = listOf("tcp", "ws", "http2", "quic", "quic+tcp", "reality")
    private val OBFS = listOf("none", "padding", "adaptive", "noise")

    /**
     * A stored index out of range counts as not REALITY instead of throwing. The default 5 maps to
     * "reality", so a fresh install takes the tunnel path.
     */
    private fun isRealityTransport(): Boolean =
        TRANSPORTS.getOrNull(mainPrefs.getInt("transport", 5)) == "reality"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.inputServerUrl.setText(mainPrefs.getString("server", "").orEmpty().ifBlank { "api.example:8446" })
        b.inputAuthProxyPort.setText(mainPrefs.getString("auth_proxy_port", ""))
        // REALITY registration goes through the tunnel rather than authBaseUrl, so the port field
        // has no effect there.
        b.layoutAuthProxyPort.visibility = if (isRealityTransport()) View.GONE else View.VISIBLE

        b.btnRegister.setOnClickListener { attemptRegister() }
        b.textPrivacy.setOnClickListener { LegalActivity.open(this, LegalActivity.DOC_PRIVACY) }
    }

    private fun attemptRegister() {
        val server = b.inputServerUrl.trimmedText
        val firstName = b.inputFirstName.trimmedText
        val lastName = b.inputLastName.trimmedText
        val email = b.inputEmail.trimmedText
        val password = b.inputPassword.text.toString()
        val confirm = b.inputConfirmPassword.text.toString()

        if (server.isEmpty()) { toast(getString(R.string.login_enter_server)); return }
        if (email.isEmpty() || password.isEmpty()) {
            toast(getString(R.string.login_email_password_required)); return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            b.inputEmail.error = getString(R.string.login_invalid_email); return
        }
        if (password != confirm) {
            b.inputConfirmPassword.error = getString(R.string.register_passwords_dont_match); return
        }

        // Server and port are saved before the request, so they are kept even when registration
        // fails.
        mainPrefs.edit().putString("server", server).apply()
        mainPrefs.edit()
            .putString("auth_proxy_port", b.inputAuthProxyPort.text.toString().trim())
            .apply()

        setLoading(true, getString(R.string.register_creating))
        lifecycleScope.launch {
            try {
                if (isRealityTransport()) {
                    val resp = realityRegister(server, email, password, firstName, lastName)
                    setLoading(false)
                    // realityRegister has already stored the token or key-first session, so only
                    // the saved email and navigation remain.
                    if (resp.optBoolean("requiresApproval")) {
                        showApprovalDialog(approvalMessage(resp), email)
                        return@launch
                    }
                    loginPrefs.edit().putString(PREF_SAVED_EMAIL, email).apply()
                    openMain()
                    return@launch
                }
                // v2 registration on the auth-proxy (device fields are added by v2Post);
                // otherwise the legacy register endpoint.
                if (v2SignInEnabled()) {
                    val body = JSONObject().put("email", email).put("password", password)
                    if (firstName.isNotEmpty()) body.put("firstName", firstName)
                    if (lastName.isNotEmpty()) body.put("lastName", lastName)
                    // v2Post adds the device fields to this body in place. Its HTTP errors reach
                    // friendlyError without the error/message parsing that post() does.
                    val resp = v2Post(authBaseUrl(), "/auth/v2/register", body)
                    setLoading(false)
                    if (resp.optBoolean("requiresApproval")) {
                        showApprovalDialog(approvalMessage(resp), email)
                        return@launch
                    }
                    persistV2Session(resp)
                    setLoading(true, getString(R.string.login_fetching_config))
                    // With no token the config fetch uses the retry loop, because the key-first
                    // session carries no user token.
                    fetchVpnConfig(authBaseUrl(), token = null)
                    setLoading(false)
                    loginPrefs.edit().putString(PREF_SAVED_EMAIL, email).apply()
                    openMain()
                    return@launch
                }
                val body = JSONObject()
                    .put("email", email)
                    .put("password", password)
                    // Built-in API key of the app.
                    .put("apiKey", APP_API_KEY)
                // Names are optional; empty ones are left out.
                if (firstName.isNotEmpty()) body.put("firstName", firstName)
                if (lastName.isNotEmpty()) body.put("lastName", lastName)
                val resp = post("${authBaseUrl()}/auth/register", body)
                // The account awaits approval: don't open the tunnel; tell the user and go back to sign-in.
                if (resp.optBoolean("requiresApproval")) {
                    setLoading(false)
                    showApprovalDialog(approvalMessage(resp), email)
                    return@launch
                }
                // A reply without a non-blank accessToken is a failure, even when the account was
                // created.
                val token = resp.optString("accessToken", "").takeIf { it.isNotBlank() }
                    ?: throw Exception(getString(R.string.register_failed_generic))
                SecurePrefs.putString(this@RegisterActivity, "active_token", token)
                setLoading(true, getString(R.string.login_fetching_config))
                // With a token, /config is fetched once, with no retries.
                fetchVpnConfig(authBaseUrl(), token)
                setLoading(false)
                loginPrefs.edit().putString(PREF_SAVED_EMAIL, email).apply()
                openMain()
            } catch (e: Exception) {
                Log.e(TAG, "Register failed", e)
                setLoading(false)
                toast(friendlyError(e))
            }
        }
    }

    /** Server message for a pending approval, or the default text when it is blank. */
    private fun approvalMessage(resp: JSONObject): String =
        resp.optString("message").ifBlank { getString(R.string.login_pending_approval) }

    private fun authBaseUrl(): String {
        val raw = b.inputServerUrl.trimmedText
        val host = (if (raw.contains("://")) raw.substringAfter("://") else raw).trimEnd('/').substringBefore(":")
        val port = b.inputAuthProxyPort.trimmedText.ifEmpty { DEFAULT_AUTH_PROXY_PORT }
        return "https://$host:$port"
    }

    fun authTlsSkipVerify(): Boolean = Dist.tlsSkip(mainPrefs)

    /**
     * Fetches the `/config` bootstrap blob and persists supported fields.
     * Without a token it retries every 2 s (up to 14 times) until a 2xx reply arrives.
     */
    private suspend fun fetchVpnConfig(baseUrl: String, token: String?) {
        // Any exception, including a body that isn't a JSON object, is only logged. Each step
        // below applies its own edit, so the fields written before a failure stay written.
        try {
            val (status, bodyStr) = withContext(Dispatchers.IO) {
                val authHeaders = if (!token.isNullOrBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()
                var attempt = 0
                var result = Http.getRaw("$baseUrl/config", authHeaders, authTlsSkipVerify())
                // Tokenless calls: retry until the config is available.
                while (result.first !in 200..299 && token.isNullOrBlank() && attempt < 14) {
                    attempt++
                    Thread.sleep(2000)
                    result = Http.getRaw("$baseUrl/config", authHeaders, authTlsSkipVerify())
                }
                result
            }
            // A non-2xx reply after the retries changes no prefs and throws nothing, so the
            // callers still go on to open the main screen.
            if (status !in 200..299) return
            val json = JSONObject(bodyStr)

            // ── Servers ─────────────────────────────────────────────────────
            val arr = json.optJSONArray("servers")
            if (arr != null && arr.length() > 0) {
                val list = (0 until arr.length()).map { arr.getString(it) }
                mainPrefs.edit().putString("discovered_servers", list.joinToString(",")).apply()
                // The first entry becomes the active server. For example, ["a:1","b:2"] stores
                // discovered_servers "a:1,b:2" and server "a:1".
                mainPrefs.edit().putString("server", list[0]).apply()
            }

            // ── Key, transport, obfuscation, TLS ─────────────────────────

            val key = json.optString("key", "")
            if (key.isNotBlank()) SecurePrefs.putString(this, "active_key", key)

            val transport = json.optString("transport", "")
            if (transport.isNotBlank()) {
                // This list has five entries that match TRANSPORTS indices 0–4. A "reality" value
                // from /config matches nothing here, so the stored transport is kept.
                val idx = listOf("tcp", "ws", "http2", "quic", "quic+tcp").indexOf(transport.lowercase())
                if (idx >= 0) mainPrefs.edit().putInt("transport", idx).apply()
            }

            val obfs = json.optString("obfs", "")
            if (obfs.isNotBlank()) {
                val idx = OBFS.indexOf(obfs.lowercase())
                if (idx >= 0) mainPrefs.edit().putInt("obfs", idx).putBoolean("obfs_manual", false).apply()
            }

            // The tls flag is always written here and defaults to true when the key is absent.
            // persistBootstrapConfig leaves it unchanged in that case.
            mainPrefs.edit().putBoolean("tls", if (json.has("tls")) json.optBoolean("tls") else true).apply()

            // ── Discovery URL ───────────────────────────────────────────────
            val discoveryUrl = json.optString("discovery_url", "")
            if (discoveryUrl.isNotBlank()) {
                mainPrefs.edit().putString("discovery_url", discoveryUrl).apply()
            }

            // ── Personal networks ───────────────────────────────────────────
            val networksArr = json.optJSONArray("networks")
            // When "networks" is missing, the stored value is reset to "[]" rather than kept.
            mainPrefs.edit().putString("networks_json", (networksArr ?: JSONArray()).toString()).apply()

            // ── Fleet console URL ───────────────────────────────────────────
            mainPrefs.edit().putString("fleet_console_url", json.optString("fleet_console_url", "")).apply()

            // ── Admin flag ──────────────────────────────────────────────────
            mainPrefs.edit().putBoolean("is_admin", json.optBoolean("is_admin", false)).apply()
        } catch (e: Exception) {
            Log.w(TAG, "fetchVpnConfig: ${e.message}")
        }
    }

    /**
     * The exception types are checked first. Any other message, including server text already
     * extracted by post(), is shown as is.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is UnknownHostException -> getString(R.string.err_cannot_reach_server)
        is SocketTimeoutException -> getString(R.string.err_connection_timed_out)
        is ConnectException -> getString(R.string.err_connection_refused)
        is SSLHandshakeException -> getString(R.string.err_tls_check_cert)
        else -> e.message ?: getString(R.string.register_failed_generic)
    }

    /** POST to the auth API and return the parsed body. Failures throw an [Exception]
     *  carrying the server's `error` or `message` text. */
    private suspend fun post(url: String, body: JSONObject): JSONObject {
        try {
            return Http.postJson(url, body, headers = mapOf("Accept" to "application/json"), skipVerify = authTlsSkipVerify())
        } catch (e: Http.HttpException) {
            // Parse {"error":"...","message":"..."} from the text after the first ": " of the exception message.
            val msgText = e.message ?: ""
            val jsonBody = try {
                // The text after the first ": " is read as JSON. For example, `409:
                // {"error":"taken"}` gives "taken". "error" wins over "message", and text that
                // isn't JSON gives the generic message.
                JSONObject(msgText.substringAfter(": "))
            } catch (_: Exception) { null }
            val msg = jsonBody?.optString("error")?.takeIf { it.isNotBlank() }
                ?: jsonBody?.optString("message")?.takeIf { it.isNotBlank() }
                ?: getString(R.string.register_failed_generic)
            throw Exception(msg)
        }
    }

    // region Auth proxy (v2 enrollment + REALITY bootstrap)

    private val realityPublicKey get() = mainPrefs.getStringOrDefault("reality_public_key", "jEq5-FCIFGQU0GW0vgq_bt0MaWzGBPhYOWfrbssWiHA")
    private val realityShortId get() = mainPrefs.getStringOrDefault("reality_short_id", "3bea9ffdea402352")
    private val realityServerName get() = mainPrefs.getStringOrDefault("reality_server_name", "addons.mozilla.org")
    /**
     * A stored fingerprint index out of range falls back to "chrome".
     */
    private val realityFingerprint get() = REALITY_FINGERPRINTS.getOrNull(mainPrefs.getInt("reality_fingerprint", 0)) ?: "chrome"

    private fun realityConfig(serverAddr: String): Config = Config().also {
        it.server = serverAddr
        it.transport = "reality"
        it.realityPublicKey = realityPublicKey
        it.realityShortID = realityShortId
        it.realityServerName = realityServerName
        it.realityFingerprint = realityFingerprint
    }

    /** Sends an auth request through the REALITY tunnel and returns the JSON reply. */
    private suspend fun realityBootstrap(serverAddr: String, request: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // A reply that isn't a JSON object throws here, and realityRegister turns that into a
            // plain Exception.
            JSONObject(Mobile.authBootstrap(realityConfig(serverAddr), request.toString()))
        }

    private suspend fun realityRegister(
        serverAddr: String, email: String, password: String, firstName: String, lastName: String,
    ): JSONObject {
        val request = JSONObject().put("email", email).put("password", password).put("register", true)
        if (firstName.isNotEmpty()) request.put("firstName", firstName)
        if (lastName.isNotEmpty()) request.put("lastName", lastName)
        // As with v2Post, the device is identified by its public key and a signed proof.
        if (v2SignInEnabled()) addV2Fields(request)
        val resp = try {
            realityBootstrap(serverAddr, request)
        } catch (e: Exception) {
            // Only the message is kept, so friendlyError can't map network exception types from
            // this path and shows the text instead.
            throw Exception(e.message ?: getString(R.string.register_failed_generic))
        }
        // The order matters: a pending approval returns before anything is stored, and key-first
        // replies need no accessToken.
        if (resp.optBoolean("requiresApproval")) return resp
        if (resp.optBoolean("keyFirst")) {
            persistV2Session(resp) // key-first session: no user token
            return resp
        }
        val token = resp.optString("accessToken", "").takeIf { it.isNotBlank() }
            ?: throw Exception(getString(R.string.register_failed_generic))
        SecurePrefs.putString(this, "active_token", token)
        persistBootstrapConfig(resp)
        return resp
    }

    /** Adds the v2 flag and the [v2DeviceFields] (the public key and a signed enroll proof, never
     *  the private key) to a REALITY register request. */
    private fun addV2Fields(request: JSONObject) {
        request.put("v2", true)
        v2DeviceFields().let { extra -> extra.keys().forEach { k -> request.put(k, extra.get(k)) } }
    }

    /** The v2 flag, stored as "key_first" (default on). */
    private fun v2SignInEnabled(): Boolean =
        mainPrefs.getBoolean("key_first", true)

    /** Device fields for v2 calls: the device public key, a timestamp and a signed enroll proof. */
    private fun v2DeviceFields(): JSONObject {
        val k = DeviceIdentity.keyHex(this)
        // Unix seconds. The same value is signed and sent, so the proof can be checked against it.
        val ts = System.currentTimeMillis() / 1000
        val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        return JSONObject()
            .put("devicePub", Mobile.devicePublicKey(k))
            .put("ts", ts)
            .put("deviceSig", Mobile.signEnrollProof(k, ts))
            .put("deviceName", name)
            .put("platform", "android")
            .put("appVersion", "1.0.838")
    }

    /** POST a v2 op merged with the device fields and return its JSON body. */
    private suspend fun v2Post(baseUrl: String, path: String, body: JSONObject): JSONObject {
        // A device field overwrites any key of the same name already in the caller's body.
        v2DeviceFields().let { extra -> extra.keys().forEach { k -> body.put(k, extra.get(k)) } }
        return Http.postJson("$baseUrl$path", body, headers = mapOf("Accept" to "application/json"), skipVerify = authTlsSkipVerify())
    }

    /**
     * Stores a key-first v2 session: drops any stored user token, sets the key-first flags and
     * applies the bootstrap config when the reply carries servers.
     */
    private fun persistV2Session(resp: JSONObject) {
        // The user token is dropped first so that no later token-based call uses it alongside the
        // key session. key_first is also forced back on.
        SecurePrefs.remove(this, "active_token")
        mainPrefs.edit()
            .putBoolean("key_first", true)
            .putBoolean("key_session", true)
            .apply()
        if (resp.has("servers")) persistBootstrapConfig(resp)
    }

    /** Applies a bootstrap config blob to the prefs. */
    private fun persistBootstrapConfig(json: JSONObject) {
        json.optJSONArray("servers")?.takeIf { it.length() > 0 }?.let { arr ->
            val list = (0 until arr.length()).map { arr.getString(it) }
            mainPrefs.edit()
                .putString("discovered_servers", list.joinToString(","))
                .putString("server", list[0]).apply()
        }
        json.optString("key", "").takeIf { it.isNotBlank() }?.let {
            SecurePrefs.putString(this, "active_key", it)
        }
        json.optString("transport", "").takeIf { it.isNotBlank() }?.let { t ->
            TRANSPORTS.indexOf(t.lowercase()).takeIf { it >= 0 }?.let {
                mainPrefs.edit().putInt("transport", it).apply()
            }
        }
        json.optString("obfs", "").takeIf { it.isNotBlank() }?.let { o ->
            OBFS.indexOf(o.lowercase()).takeIf { it >= 0 }?.let {
                mainPrefs.edit().putInt("obfs", it)
                    .putBoolean("obfs_manual", false).apply()
            }
        }
        // Here the reply keys are camelCase (discoveryURL, fleetConsoleURL, isAdmin), while
        // /config uses snake_case.
        if (json.has("tls")) mainPrefs.edit().putBoolean("tls", json.optBoolean("tls")).apply()
        json.optString("discoveryURL", "").takeIf { it.isNotBlank() }?.let {
            mainPrefs.edit().putString("discovery_url", it).apply()
        }
        // The lines from here on always overwrite their prefs: a missing field clears them to
        // "[]", "" or false.
        mainPrefs.edit().putString("networks_json", (json.optJSONArray("networks") ?: JSONArray()).toString()).apply()
        mainPrefs.edit().putString("fleet_console_url", json.optString("fleetConsoleURL", "")).apply()
        mainPrefs.edit().putString("update_base_url", json.optString("updateBaseURL", "")).apply()
        mainPrefs.edit().putBoolean("is_admin", json.optBoolean("isAdmin", false)).apply()
    }

    // endregion

    private fun openMain() {
        val main = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("skip_biometric_once", true)
        Veil.startActivity(this, main, Veil.from(b.btnRegister), finishSource = true)
    }

    private fun setLoading(loading: Boolean, text: String = "") {
        b.progressRegister.visibility = if (loading) View.VISIBLE else View.GONE
        b.textRegisterStatus.text = text
        // The status line shows only while loading with non-empty text. Stopping the loading
        // always clears it.
        b.textRegisterStatus.visibility = if (loading && text.isNotEmpty()) View.VISIBLE else View.GONE
        b.btnRegister.isEnabled = !loading
        b.inputServerUrl.isEnabled = !loading
        b.inputFirstName.isEnabled = !loading
        b.inputLastName.isEnabled = !loading
        b.inputEmail.isEnabled = !loading
        b.inputPassword.isEnabled = !loading
        b.inputConfirmPassword.isEnabled = !loading
    }

    /**
     * The account was created but is pending operator approval (`requiresApproval`). Show the server
     * [message] and return to the sign-in screen instead of opening the tunnel; prefills the email so
     * the user can sign in once approved.
     */
    private fun showApprovalDialog(message: String, email: String) {
        // The dialog can't be cancelled, so the button is the only way out. It saves the email and
        // finishes back to the previous screen.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.register_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.register_back_to_sign_in)) { _, _ ->
                loginPrefs.edit().putString(PREF_SAVED_EMAIL, email).apply()
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private companion object {
        const val TAG = "RegisterActivity"
        const val PREFS = "pt_login"
        const val PREF_SAVED_EMAIL = "saved_email"
        // API key of the app at the register endpoint.
        const val APP_API_KEY = "YOUR_API_KEY"
        const val DEFAULT_AUTH_PROXY_PORT = "8445"
        val REALITY_FINGERPRINTS = listOf("chrome", "firefox", "safari")
    }
}
