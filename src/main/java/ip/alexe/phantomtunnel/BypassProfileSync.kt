package ip.alexe.phantomtunnel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Keeps the bypass profile book ([BypassProfiles.syncBook]) in step with the account's other
 * devices: the local book goes to the auth proxy at start and after every profile change, and the
 * merged book that comes back is applied with [BypassProfiles.applySync].
 */
object BypassProfileSync {
    private const val TAG = "BypassProfileSync"

    // SharedPreferences holds its listeners weakly, so this field keeps the listener alive.
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private val lock = Mutex()
    // The book as last agreed with the server; applySync's own writes match it and are not sent again.
    @Volatile private var agreed: String? = null

    fun start(app: Application) {
        val prefs = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
        listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if ((key == "bypass_profiles" || key == "bypass_profiles_deleted") &&
                BypassProfiles.syncBook(p).toString() != agreed
            ) launch(app)
        }.also(prefs::registerOnSharedPreferenceChangeListener)
        launch(app)
    }

    private fun launch(ctx: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try { sync(ctx) } catch (e: Exception) { android.util.Log.w(TAG, "sync: ${e.message}") }
        }
    }

    /** One exchange; true when the live lists changed (a running tunnel picks them up on reconnect).
     *  Without a session or server nothing is sent. */
    suspend fun sync(ctx: Context): Boolean = lock.withLock {
        val prefs = ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
        val server = prefs.getString("server", "") ?: ""
        val token = SecurePrefs.getString(ctx, "active_token")
        if (server.isBlank() || (token.isBlank() && !prefs.getBoolean("key_session", false))) return false
        val base = SessionAuth.authBaseUrl(server, prefs.getString("auth_proxy_port", "") ?: "")
        val headers = if (token.isNotBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()
        val sent = BypassProfiles.syncBook(prefs)
        val res = Http.postJson("$base/access/bypass-profiles",
            JSONObject().put("book", sent), headers, Dist.tlsSkip(prefs))
        val book = res.optJSONObject("book") ?: return false
        // A local edit made while the request was out is newer than this answer; the listener has
        // queued another exchange that sends it, so this answer is not applied over it.
        if (BypassProfiles.syncBook(prefs).toString() != sent.toString()) return false
        val changed = BypassProfiles.applySync(prefs, book)
        agreed = BypassProfiles.syncBook(prefs).toString()
        changed
    }
}
