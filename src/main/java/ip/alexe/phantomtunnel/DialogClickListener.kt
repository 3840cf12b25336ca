/*
 * Routes a dialog click to one of five handlers chosen by kind, passing dialog and which through
 * unchanged.
 */
package ip.alexe.phantomtunnel

import android.content.DialogInterface

// Dispatches the click to the handler selected by [kind].
class DialogClickListener(
    val kind: Int,
    val target: Any
) : DialogInterface.OnClickListener {
    /**
     * Kinds 0 to 3 each cast target to a different type, and any other kind treats it as an
     * IntRef. A wrong pairing therefore fails with ClassCastException at click time.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = when (kind) {
        0 -> (target as ConnectionActivity).onLoadDeleteClick(dialog, which)
        1 -> LoginActivity.onPairingDialogCancel(target as kotlin.jvm.internal.Ref.BooleanRef, dialog, which)
        2 -> MainActivity.onDialogConfirm(target as () -> Unit, dialog, which)
        3 -> SettingsActivity.onProfileMoreItemClicked(target as List<*>, dialog, which)
        else -> SettingsActivity.onProfileChoicePicked(target as kotlin.jvm.internal.Ref.IntRef, dialog, which)
    }
}
