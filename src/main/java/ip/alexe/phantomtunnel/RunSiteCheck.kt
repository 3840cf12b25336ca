/*
 * Runs a site check on the IO dispatcher, then replaces the waiting dialog with the result.
 */
package ip.alexe.phantomtunnel

import android.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runSiteCheck(waiting: AlertDialog, activity: MainActivity, host: String, svc: VpnTunnelService) {
    val result = withContext(Dispatchers.IO) { activity.checkSiteResult(svc, host) }
    // If the dialog was closed meanwhile, nothing is shown or reported.
    if (!waiting.isShowing) return
    waiting.dismiss()
    if (result != null && BypassAdvisor.agreed(activity.prefs)) {
        // Reported in a separate coroutine so the result dialog need not wait.
        launch { activity.reportSiteCheck(result, activity.prefs) }
    }
    activity.showCheckResult(host, result)
}
