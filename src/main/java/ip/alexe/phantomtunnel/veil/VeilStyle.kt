package ip.alexe.phantomtunnel.veil

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes

/**
 * A named veil *look*: one [VeilMaterial] per theme plus an optional [VeilLook].
 */
data class VeilStyle(
    val id: String,
    @StringRes val title: Int,
    val light: VeilMaterial,
    val dark: VeilMaterial,
    val look: VeilLook = VeilLook(),
    /** Optional motion physics. */
    val physics: VeilPhysics = VeilPhysics(),
) {
    /** The material appropriate for the current UI mode. */
    fun material(context: Context): VeilMaterial {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both return the light material.
        val nightMask = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMask == Configuration.UI_MODE_NIGHT_YES) dark else light
    }
}
