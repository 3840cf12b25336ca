package ip.alexe.phantomtunnel

import android.content.Context
import android.util.Log
import ip.alexe.phantomtunnel.mobile.Mobile

/**
 * Per-install device identity key.
 *
 * Generated once via `Mobile.generateIdentityKey`, stored in [SecurePrefs],
 * and reused after that.
 */
object DeviceIdentity {
    private const val PREF_KEY = "identity_key"

    /**
     * The hex identity key, generating + persisting it on first call.
     * "" if no key can be produced.
     */
    @Synchronized
    fun keyHex(ctx: Context): String {
        // keyHex and wipe lock the same object, so two first calls cannot each generate and store
        // a different key.
        return try {
            val existing = SecurePrefs.getString(ctx, PREF_KEY)
            // A stored key is reused only if it still yields a non-empty address; otherwise it is
            // replaced by a fresh one.
            if (existing.isNotEmpty() && Mobile.identityAddress(existing).isNotEmpty()) {
                return existing
            }
            val fresh = Mobile.generateIdentityKey()
            // Nothing is persisted when generation yields "", so the next call tries again.
            if (fresh.isEmpty()) return ""
            SecurePrefs.putString(ctx, PREF_KEY, fresh)
            fresh
        } catch (e: Exception) {
            Log.w("DeviceIdentity", "no device identity available: ${e.message}")
            ""
        }
    }

    /** This device's address, derived from its identity key. */
    fun address(ctx: Context): String = Mobile.identityAddress(keyHex(ctx))

    /** Drop the key; the next call to [keyHex] generates a fresh identity. */
    @Synchronized
    fun wipe(ctx: Context) {
        SecurePrefs.remove(ctx, PREF_KEY)
    }
}
