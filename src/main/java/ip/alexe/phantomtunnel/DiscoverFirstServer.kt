package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.Mobile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Fetches the server list and returns its first entry, or null. */
suspend fun Http.discover(api: String): String? {
    return try {
        val json =
            withContext(Dispatchers.IO) {
                Mobile.fetchServers(api, "reality")
            }
        val arr = JSONArray(json)
        if (arr.length() > 0) arr.getString(0) else null
    } catch (_: Exception) {
        null
    }
}
