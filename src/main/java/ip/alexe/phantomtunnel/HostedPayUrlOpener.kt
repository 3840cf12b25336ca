package ip.alexe.phantomtunnel

import android.content.Intent
import android.net.Uri

/** Opens a hosted pay URL in the browser. */
class HostedPayUrlOpener(private val activity: PayActivity) : (String) -> Unit {
    override fun invoke(url: String) {
        // Throws ActivityNotFoundException when no installed app handles the URL.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
