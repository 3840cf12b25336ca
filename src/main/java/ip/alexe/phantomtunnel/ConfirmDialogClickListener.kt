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
    private val text: String?
    private val first: Any?
    private val second: KeyEvent.Callback?
    constructor(
        main: MainActivity?,
        baseUrl: String?,
        totpCodeInput: EditText?,
        passwordInput: EditText?
    ) {
        type = 0
        this.owner = main
        this.text = baseUrl
        first = totpCodeInput
        second = passwordInput
    }
    constructor(
        selection: Ref.IntRef?,
        profiles: List<*>?,
        profileName: String?,
        settings: SettingsActivity?
    ) {
        type = 1
        this.owner = selection
        this.first = profiles
        this.text = profileName
        second = settings
    }
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(type) {
            // For type 0, first and second hold the two EditTexts. For type 1, they hold the list
            // and the SettingsActivity, so each branch only suits fields from its own constructor.
            0 -> MainActivity.onRecoveryCodesClick(owner as MainActivity?, text, first as EditText?, second as EditText?, dialog, which)
            else -> SettingsActivity.onProfileChosen(owner as Ref.IntRef?, first as List<*>?, text, second as SettingsActivity?, dialog, which)
        }
    }
}
