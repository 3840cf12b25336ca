package ip.alexe.phantomtunnel

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * One listener serves two dialogs. The constructor used sets type, and type decides which handler
 * onClick forwards to and how the untyped fields are cast back.
 */
class ConfirmDialogClickListener: DialogInterface.OnClickListener{
    private val type: Int
    private val owner: Any?
    private val profileName: String?
    private val views: Any?
    private val views2: KeyEvent.Callback?
    constructor(
        main: MainActivity?,
        profileName: String?,
        totpCodeInput: EditText?,
        recoveryCodesInput: EditText?
    ) {
        type = 0
        this.owner = main
        this.profileName = profileName
        views = totpCodeInput
        views2 = recoveryCodesInput
    }
    constructor(
        selection: Ref.IntRef?,
        views: List<*>?,
        profileName: String?,
        settings: SettingsActivity?
    ) {
        type = 1
        this.owner = selection
        this.views = views
        this.profileName = profileName
        views2 = settings
    }
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(type) {
            // For type 0, views and views2 hold the two EditTexts. For type 1, they hold the list
            // and the SettingsActivity, so each branch only suits fields from its own constructor.
            0 -> MainActivity.onRecoveryCodesClick(owner as MainActivity?, profileName, views as EditText?, views2 as EditText?, dialog, which)
            else -> SettingsActivity.onProfileChosen(owner as Ref.IntRef?, views as List<*>?, profileName, views2 as SettingsActivity?, dialog, which)
        }
    }
}
