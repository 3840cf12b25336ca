package ip.alexe.phantomtunnel

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import ip.alexe.phantomtunnel.databinding.DialogVpnDisclosureBinding

/**
 * VPN disclosure acknowledgement gate. The accepted flag lives in
 * SharedPreferences as a plain boolean.
 */
object VpnDisclosure {
    const val PREF_ACCEPTED = "vpn_disclosure_accepted"

    fun accepted(prefs: SharedPreferences): Boolean = prefs.getBoolean(PREF_ACCEPTED, false)

    fun rememberAccepted(prefs: SharedPreferences) =
        prefs.edit().putBoolean(PREF_ACCEPTED, true).apply()

    /**
     * If already accepted, calls [onAccepted] and returns null. Otherwise shows
     * a cancellable dialog with body text and a checkbox; the accept button
     * stays disabled until the checkbox is checked.
     *
     * On Accept: persists the flag in SharedPreferences then runs onAccepted.
     * On Decline or cancel: just closes, onAccepted never runs.
     */
    fun prompt(
        activity: Activity,
        prefs: SharedPreferences,
        onAccepted: () -> Unit,
    ): AlertDialog? {
        if (accepted(prefs)) {
            // Runs synchronously, before returning null.
            onAccepted()
            return null
        }

        val binding: DialogVpnDisclosureBinding =
            DialogVpnDisclosureBinding.inflate(activity.layoutInflater)
        val checkbox = binding.cbVpnDisclosure

        val dialog =
            AlertDialog.Builder(activity)
                .setTitle(R.string.vpn_disclosure_title)
                .setView(binding.root)
                .setCancelable(true)
                .setNegativeButton(R.string.vpn_disclosure_decline, null)
                .setPositiveButton(
                    R.string.vpn_disclosure_accept,
                    DialogInterface.OnClickListener { _, _ ->
                        rememberAccepted(prefs)
                        // The flag is stored before the callback, so code run by onAccepted
                        // already sees accepted as true.
                        onAccepted()
                    },
                )
                .create()

        // Dialog buttons exist only once the dialog is shown, so the positive button is looked up
        // here, not right after create().
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Match the checkbox's current state first, since the listener only reacts to later
            // changes.
            positive.isEnabled = checkbox.isChecked
            checkbox.setOnCheckedChangeListener({ _, checked -> positive.isEnabled = checked })
        }
        dialog.show()
        return dialog
    }
}
