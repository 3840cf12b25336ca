package ip.alexe.phantomtunnel

import android.content.SharedPreferences

/** Hands a single site-check result to the advisor; failures are ignored. */
internal suspend fun MainActivity.reportSiteCheck(result: BypassCheck.Result, prefs: SharedPreferences) {
    try {
        // An empty host list sends just this one result; the answer is discarded.
        BypassAdvisor.ask(this, prefs, emptyList(), BypassCheck.report(listOf(result)))
    } catch (e: Exception) { /* best effort */ }
}
