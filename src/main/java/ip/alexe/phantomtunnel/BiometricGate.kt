package ip.alexe.phantomtunnel

import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * Biometric / device-credential gate in front of a saved session.
 */
object BiometricGate {
    // BIOMETRIC_STRONG (15), plus DEVICE_CREDENTIAL (32768) from API 30 on.
    private val authenticators: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    } else {
        BIOMETRIC_STRONG
    }

    /**
     * Is device security available right now (biometrics enrolled, or a
     * device credential like PIN/pattern/password set)?
     */
    fun isAvailable(activity: FragmentActivity): Boolean {
        val status = BiometricManager.from(activity).canAuthenticate(authenticators)
        // Any status other than 0 makes this false, so shouldGate then lets a saved session
        // through with no prompt.
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Whether a session token or key is stored.
     */
    fun hasSavedSession(activity: FragmentActivity): Boolean =
        SecurePrefs.getString(activity, "active_token").isNotEmpty() ||
            SecurePrefs.getString(activity, "active_key").isNotEmpty()

    /**
     * Is unlock required right now? A saved session plus available device
     * security. Returns false when there is no saved session to protect.
     */
    fun shouldGate(activity: FragmentActivity): Boolean = hasSavedSession(activity) && isAvailable(activity)

    /**
     * Prompt for device authentication (biometrics, with system
     * PIN/pattern/password fallback where the device allows it).
     */
    fun authenticate(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onFailure: (errorCode: Int) -> Unit,
    ) {
        val executor: Executor = ContextCompat.getMainExecutor(activity)
        val prompt = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onFailure(errorCode)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
        }
        val title = activity.getString(R.string.biometric_title)
        val subtitle = activity.getString(R.string.biometric_subtitle)
        // A cancel button only when no device credential fallback is offered.
        val negativeText = if (authenticators == BIOMETRIC_STRONG) activity.getString(R.string.main_cancel) else null
        // build() throws on a blank title, an unsupported authenticator combination or a cancel
        // button that does not match the credential fallback; the exception reaches the caller.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .apply { if (negativeText != null) setNegativeButtonText(negativeText) }
            .setAllowedAuthenticators(authenticators)
            .build()
        // After onSaveInstanceState nothing is shown and neither onSuccess nor onFailure is called.
        BiometricPrompt(activity, executor, prompt).authenticate(promptInfo)
    }
}
