/*
 * Watches the service's auth rejection flag and, on each true value, consumes it, shows a long
 * toast and logs the user out; false values do nothing.
 */
package ip.alexe.phantomtunnel

import android.widget.Toast

internal suspend fun observeAuthRejected(svc: VpnTunnelService, activity: MainActivity) {
    svc.authRejected.collect { rejected ->
        if (rejected) {
            svc.consumeAuthRejected()
            val revoked = SessionAuth.isAccessRevoked(svc.lastAuthRejection)
            Toast.makeText(
                activity,
                activity.getString(
                    if (revoked) R.string.main_access_revoked else R.string.main_auth_rejected
                ),
                Toast.LENGTH_LONG,
            ).show()
            // Only a rejection judged as revoked access also deletes the stored active device key
            // before logout, and an ordinary rejection keeps it.
            if (revoked) {
                SecurePrefs.remove(activity, "active_device_key")
            }
            activity.logout()
        }
    }
}
