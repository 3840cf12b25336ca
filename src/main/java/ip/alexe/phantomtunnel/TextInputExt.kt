/*
 * Reads an input field's text with leading and trailing whitespace removed.
 */
package ip.alexe.phantomtunnel

import com.google.android.material.textfield.TextInputEditText

val TextInputEditText.trimmedText: String get() = text.toString().trim()
