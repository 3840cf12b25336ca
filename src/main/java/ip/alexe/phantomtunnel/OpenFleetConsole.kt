package ip.alexe.phantomtunnel

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Open the fleet console in the phone's browser. When a device ticket was issued it is
// appended as a one-shot #ticket=<T> fragment (URI-encoded).
internal suspend fun MainActivity.openFleetConsole(url: String) {
    val t = withContext(Dispatchers.IO) { fetchConsoleTicket() }
    // Logs only that a ticket exists, never its value.
    if (t.isNotBlank()) android.util.Log.i("MainActivity", "console ticket issued")
    // Uri.encode keeps ticket characters from breaking the fragment; a blank ticket opens the bare
    // url.
    val target = if (t.isNotBlank()) "$url#ticket=${Uri.encode(t)}" else url
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
}
