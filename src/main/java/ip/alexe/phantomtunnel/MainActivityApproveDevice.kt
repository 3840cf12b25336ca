/*
 * Posts a pairing code to the auth server's approve endpoint on the IO dispatcher, then shows a
 * long toast with success or the error.
 */
package ip.alexe.phantomtunnel

import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.approveDevice(code: String, prefs: SharedPreferences) {
    try {
        withContext(Dispatchers.IO) {
            val auth = SessionAuth.authBaseUrl(
                prefs.getString("server", "") ?: "",
                prefs.getString("auth_proxy_port", "") ?: "",
            )
            Http.postJson(
                "$auth/auth/v2/pair/approve",
                JSONObject().put("code", code),
                mapOf("Accept" to "application/json"),
                Dist.tlsSkip(prefs),
            )
        }
        Toast.makeText(this, getString(R.string.main_approve_device_ok), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Any exception thrown inside the try block lands here, and a null message falls back to
        // the generic failure text.
        Toast.makeText(this, getString(R.string.main_approve_device_failed,
            e.message ?: getString(R.string.login_failed_generic)), Toast.LENGTH_LONG).show()
    }
}
