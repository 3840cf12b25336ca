package ip.alexe.phantomtunnel

import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.util.concurrent.Executor
import o.t_2

/**
 * Biometric / device-credential gate in front of a saved session.
 */
object BiometricGate {
    // BIOMETRIC_STRONG (15), plus DEVICE_CREDENTIAL (32768) from API 30 on.
    private val authenticators: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        32783
    } else {
        15
    }

    /**
     * Is device security available right now (biometrics enrolled, or a
     * device credential like PIN/pattern/password set)?
     */
    fun isAvailable(activity: FragmentActivity): Boolean {
        val status =
            A0.a_2(Y0.d_2(activity, 2))
                .f(authenticators)
        // Any status other than 0 makes this false, so shouldGate then lets a saved session
        // through with no prompt.
        return status == 0
    }

    /**
     * Whether a session token or key is stored.
     */
    fun hasSavedSession(activity: FragmentActivity): Boolean =
        `SecurePrefs`.getString(activity, "active_token").isNotEmpty() ||
            `SecurePrefs`.getString(activity, "active_key").isNotEmpty()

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
        val executor: Executor = U0.d_2.a(activity)
        val prompt = object : o.s_2() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onFailure(errorCode)
            }

            override fun onAuthenticationSucceeded(result: t_2) {
                onSuccess()
            }
        }
        val fragmentManager: FragmentManager? = activity.supportFragmentManager
        // Each call overwrites b and c on this view model, so the latest call's executor and
        // callbacks are the ones stored.
        val viewModel: o.x_2 = X1.i_2(activity).n(o.x_2::class.java)
        viewModel.b = executor
        viewModel.c = prompt

        val title = activity.getString(R.string.biometric_title)
        val subtitle = activity.getString(R.string.biometric_subtitle)
        // A cancel button only when no device credential fallback is offered.
        val negativeText = if (authenticators == 15) activity.getString(R.string.main_cancel) else null
        // These checks throw instead of calling onFailure, so a blank title or a mismatched cancel
        // button reaches the caller as an exception.
        if (TextUtils.isEmpty(title)) {
            throw IllegalArgumentException("Title must be set and non-empty.")
        }
        if (!Q3.l_2.I(authenticators)) {
            throw IllegalArgumentException(
                "Authenticator combination is unsupported on API ${Build.VERSION.SDK_INT}: " +
                    when (authenticators) {
                        15 -> "BIOMETRIC_STRONG"
                        255 -> "BIOMETRIC_WEAK"
                        32768 -> "DEVICE_CREDENTIAL"
                        32783 -> "BIOMETRIC_STRONG | DEVICE_CREDENTIAL"
                        33023 -> "BIOMETRIC_WEAK | DEVICE_CREDENTIAL"
                        else -> authenticators.toString()
                    }
            )
        }
        // With 32783 the credential is allowed and negativeText is null; with 15 it is the cancel
        // text. Changing authenticators without the cancel rule above throws here.
        val credentialAllowed = authenticators != 0 && Q3.l_2.G(authenticators)
        if (TextUtils.isEmpty(negativeText) && !credentialAllowed) {
            throw IllegalArgumentException("Negative text must be set and non-empty.")
        }
        if (!TextUtils.isEmpty(negativeText) && credentialAllowed) {
            throw IllegalArgumentException(
                "Negative text must not be set if device credential authentication is allowed."
            )
        }
        val promptInfo = V.g(title, subtitle, negativeText, authenticators)

        // In these two branches nothing is shown and neither onSuccess nor onFailure is ever
        // called.
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.")
        } else if (fragmentManager.L()) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().")
        } else {
            var fragment = fragmentManager.B("androidx.biometric.BiometricFragment") as o.p_2?
            if (fragment == null) {
                // A fragment is created only when none exists under this tag, so repeated calls
                // reuse the same one.
                fragment = o.p_2()
                val transaction = androidx.fragment.app.a_2(fragmentManager)
                transaction.e(0, fragment, "androidx.biometric.BiometricFragment", 1)
                transaction.d(true)
                fragmentManager.x(true)
                fragmentManager.C()
            }
            val host = fragment.g()
            if (host == null) {
                Log.e("BiometricFragment", "Not launching prompt. Client activity was null.")
            } else {
                val fragmentViewModel = fragment.d0
                fragmentViewModel.d = promptInfo
                // Zero is read as 255; the values set above, 15 and 32783, pass through unchanged.
                val allowed = if (authenticators == 0) 255 else authenticators
                // Set only below API 30 with strong biometrics alone, and cleared otherwise so an
                // earlier call's value does not stay.
                if (Build.VERSION.SDK_INT < 30 && allowed == 15) {
                    fragmentViewModel.e = a.a_2.h()
                } else {
                    fragmentViewModel.e = null
                }
                if (fragment.P()) {
                    fragment.d0.i = fragment.l(2131755153)
                } else {
                    fragment.d0.i = null
                }
                if (fragment.P() && A0.a_2(Y0.d_2(host, 2)).f(255) != 0) {
                    fragment.d0.l = true
                    fragment.R()
                } else if (fragment.d0.n) {
                    fragment.c0.postDelayed(o.o_2(fragment), 600L)
                } else {
                    fragment.W()
                }
            }
        }
    }
}
