package ip.alexe.phantomtunnel

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivityJoinBinding
import ip.alexe.phantomtunnel.tunnel.crypto.DeviceKey
import ip.alexe.phantomtunnel.veil.Veil
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Self-service client onboarding. The user enters:
 *  - the server address
 *  - a registration code (token)
 *
 * A device key is reused or generated on the phone (the private key never
 * leaves the device), its public key is POSTed to the server's /join
 * endpoint, and on success the assigned server and network are stored.
 * "Open Phantom Tunnel" then returns to MainActivity.
 */
class JoinActivity : AppCompatActivity() {

    private lateinit var binding: ActivityJoinBinding
    private val prefs: SharedPreferences by lazy { getSharedPreferences("pt_prefs", MODE_PRIVATE) }

    // Network selection from a deep link, applied only once the user joins.
    private var pendingNetworkId: String? = null
    private var pendingCoordUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJoinBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pre-fill the server from an already-saved address (host form).
        // Empty on first run.
        val saved = prefs.getString("server", "").orEmpty()
        val savedProxy = prefs.getString("auth_proxy_port", "").orEmpty()
        binding.inputServer.setText(
            if (saved.isBlank()) "" else SessionAuth.joinHost(saved, savedProxy),
        )

        // Deep-link onboarding: fill the form from the launching URI.
        applyDeepLink(intent?.data)

        binding.btnJoin.setOnClickListener { join() }
        binding.btnOpenApp.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Veil.startActivity(this, i, Veil.from(binding.btnOpenApp), true)
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        applyDeepLink(newIntent.data)
    }

    /** Fill the form from a deep link's `server` and `token` query parameters. */
    private fun applyDeepLink(uri: Uri?) {
        if (uri == null) return
        uri.getQueryParameter("server")?.let { binding.inputServer.setText(it) }
        uri.getQueryParameter("token")?.let { binding.inputToken.setText(it) }
        // Optional multi-network fields: select the target network and
        // point at its coordination server once the user taps Join.
        uri.getQueryParameter("network")?.takeIf { it.isNotBlank() }?.let {
            pendingNetworkId = it
        }
        uri.getQueryParameter("coord")?.takeIf { it.isNotBlank() }?.let {
            pendingCoordUrl = it
        }
    }

    private fun join() {
        val server = binding.inputServer.text.toString().trim()
        val token = binding.inputToken.text.toString().trim()
        if (server.isEmpty()) { toast(getString(R.string.join_enter_server)); return }
        if (token.isEmpty()) { toast(getString(R.string.join_enter_code)); return }

        if (pendingNetworkId != null || pendingCoordUrl != null) {
            val edit = prefs.edit()
            pendingNetworkId?.let { edit.putString("network_id", it) }
            pendingCoordUrl?.let { edit.putString("coord_url", it) }
            edit.apply()
            pendingNetworkId = null
            pendingCoordUrl = null
        }

        // Reuse the stored device identity across repeat joins; generate a
        // new key only when none is stored or the stored one can't be loaded.
        val existing = SecurePrefs.getString(this, "active_device_key")
        val key = try {
            if (existing.isNullOrBlank()) DeviceKey.generate()
            else DeviceKey.fromPrivateHex(existing)
        } catch (e: Exception) {
            DeviceKey.generate()
        }
        setLoading(true)

        lifecycleScope.launch {
            try {
                // Identify this device to the server by its Android ID; the
                // user-visible device name (or the model) is sent as a label.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                val userDeviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                    ?.takeIf { it.isNotBlank() }
                    ?: Build.MODEL.orEmpty()
                val body = JSONObject()
                    .put("token", token)
                    .put("pubKey", key.publicKeyHex)
                    .put("deviceId", deviceId)
                if (userDeviceName.isNotBlank()) body.put("name", userDeviceName)

                // Derive the join address from the saved server's port and the
                // auth proxy setting.
                val existingServer = prefs.getString("server", "").orEmpty()
                val authPort = SessionAuth.portOf(existingServer)
                val proxyMode = prefs.getString("auth_proxy_port", "").orEmpty()
                val authAddr = SessionAuth.joinAddress(server, authPort, proxyMode)
                val resp = post("https://$authAddr/join", body)

                // Prefer the first server from the response, else the saved
                // server, else the one entered.
                val servers = resp.optJSONArray("servers")
                val overlayServer = if (servers != null && servers.length() > 0) servers.getString(0)
                else prefs.getString("server", "").orEmpty().ifBlank { server }

                // The private key is stored only in SecurePrefs.
                SecurePrefs.putString(this@JoinActivity, "active_device_key", key.exportPrivateHex())
                // Store the server-issued key and drop any stale token.
                val keyHex = resp.optString("key", "")
                SecurePrefs.putString(this@JoinActivity, "active_key", keyHex)
                SecurePrefs.remove(this@JoinActivity, "active_token")

                // Merge the previous and the joined network ids into the list
                // of known networks.
                val prevId = prefs.getString("network_id", "").orEmpty()
                val responseId = resp.optString("networkId", prevId)
                val prevCoord = prefs.getString("coord_url", "").orEmpty()
                val respCoord = resp.optString("coordURL", resp.optString("coordUrl", prevCoord))
                val extra = JSONArray(prefs.getString("extra_network_ids", "[]"))
                val seenIds = LinkedHashSet<String>()
                for (k in 0 until extra.length()) seenIds += extra.optString(k)
                if (prevId.isNotBlank()) seenIds += prevId
                if (responseId.isNotBlank()) seenIds += responseId
                val mergedIds = JSONArray()
                for (id in seenIds) mergedIds.put(id)

                val list = JSONArray(prefs.getString("networks_json", "[]"))
                var found = false
                val joinedKind = resp.optString("kind", "")
                for (k in 0 until list.length()) {
                    val o = list.optJSONObject(k) ?: continue
                    if (o.optString("id") == responseId) {
                        // Record the kind from the join response when it has one.
                        if (joinedKind.isNotBlank()) o.put("kind", joinedKind)
                        found = true
                    }
                }
                if (responseId.isNotBlank() && !found) {
                    list.put(JSONObject()
                        .put("id", responseId)
                        .put("name", resp.optString("name", responseId))
                        .put("kind", joinedKind))
                }

                prefs.edit()
                    .putString("server", overlayServer)
                    .putString("network_id", responseId)
                    .putString("coord_url", respCoord)
                    .putString("networks_json", list.toString())
                    .putString("extra_network_ids", mergedIds.toString())
                    // Flag a pending overlay reconnect for MainActivity.
                    .putBoolean("pending_overlay_reconnect", true)
                    .apply()
                showSuccess(resp.optString("name", ""), resp.optString("expiresAt", ""))
            } catch (e: Exception) {
                Log.e("JoinActivity", "join failed", e)
                toast(friendlyError(e))
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * POST the join request as JSON. A 403 from the server means the invite
     * code was rejected and is mapped to a dedicated message.
     */
    private suspend fun post(url: String, body: JSONObject): JSONObject = try {
        Http.postJson(url, body)
    } catch (e: Http.HttpException) {
        if (e.code == 403) throw Exception(getString(R.string.join_invite_invalid))
        throw e
    }

    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnJoin.isEnabled = !loading
    }

    private fun showSuccess(name: String, expires: String) {
        binding.textStatus.text = getString(R.string.join_joined_as, name, expires)
        binding.textStatus.visibility = View.VISIBLE
        binding.btnOpenApp.visibility = View.VISIBLE
        binding.btnJoin.visibility = View.GONE
    }

    /**
     * Map an exception thrown out of [join] to a friendly one-line message.
     * Common network failures (unknown host, timeout, refused connection) get
     * specific wording instead of the raw exception message.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is UnknownHostException -> getString(R.string.err_cannot_reach_server_address)
        is SocketTimeoutException -> getString(R.string.err_connection_timed_out)
        is ConnectException -> getString(R.string.err_connection_refused)
        else -> e.message ?: getString(R.string.join_failed_generic)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
