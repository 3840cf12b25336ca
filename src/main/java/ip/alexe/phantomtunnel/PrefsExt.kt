package ip.alexe.phantomtunnel

import android.content.SharedPreferences

/** [SharedPreferences.getString], treating a stored blank as the default. */
fun SharedPreferences.getStringOrDefault(key: String, default: String): String =
    getString(key, null)?.takeIf { it.isNotBlank() } ?: default
