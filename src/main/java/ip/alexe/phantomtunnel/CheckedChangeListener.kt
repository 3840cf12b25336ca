/*
 * Routes a compound button's checked-state change to one of three handlers chosen by kind, casting
 * owner and extra to whatever types that handler expects.
 */
package ip.alexe.phantomtunnel

import android.widget.CompoundButton

// Dispatches the toggle to the handler selected by [kind].
class CheckedChangeListener(
    val owner: Any,
    val kind: Int,
    val extra: Any
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Kinds 0 and 1 call activity instance methods with extra as a String key. Any other kind
     * calls a SettingsActivity companion handler with owner as a BooleanRef. A mismatched kind and
     * argument pairing throws ClassCastException.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) = when (kind) {
        0 -> (owner as ConnectionActivity)
            .onNetworkToggled(extra as String, buttonView, isChecked)
        1 -> (owner as SettingsActivity)
            .onSwitchChanged(extra as String, buttonView, isChecked)
        else -> SettingsActivity.onUdpCompatToggled(
            rendering = owner as kotlin.jvm.internal.Ref.BooleanRef,
            settings = extra as SettingsActivity,
            buttonView = buttonView,
            enabled = isChecked
        )
    }
}
