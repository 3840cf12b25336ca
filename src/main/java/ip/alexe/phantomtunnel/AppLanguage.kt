package ip.alexe.phantomtunnel

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** The app language as the settings spinner lists it: 0 system, 1 English, 2 Russian, kept as
 *  AppCompat's application locales. */
object AppLanguage {
    private val TAGS = listOf("", "en", "ru")

    fun spinnerIndex(): Int =
        TAGS.indexOf(AppCompatDelegate.getApplicationLocales()[0]?.language ?: "").coerceAtLeast(0)

    /** An unchanged index does nothing, so the spinner's first selection callback applies nothing. */
    fun applySpinnerIndex(index: Int) {
        if (index == spinnerIndex()) return
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(TAGS.getOrElse(index) { "" }))
    }
}
