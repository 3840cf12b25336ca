/*
 * Asks the bypass advisor about hosts drawn from the service's usage sites and the bypass set,
 * behind a waiting dialog the user can cancel. Suspect sites are checked first, after consent if
 * it was not yet given. The advisor is polled until it answers, and the advice is shown only if
 * the dialog is still open.
 */
package ip.alexe.phantomtunnel

import android.app.AlertDialog
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun MainActivity.askBypassAdvice(svc: VpnTunnelService?, bypass: Set<String>, prefs: SharedPreferences) {
    val hosts = BypassAdvisor.hosts(svc?.usageSites?.value.orEmpty(), bypass)
    if (hosts.isEmpty()) { Toast.makeText(this, R.string.bypass_advice_no_sites, Toast.LENGTH_SHORT).show(); return }
    val waiting = AlertDialog.Builder(this).setTitle(R.string.bypass_advice_title_any)
        .setMessage(R.string.bypass_advice_asking).setNegativeButton(R.string.main_cancel, null).show()

    suspend fun adviseWith(suspects: List<String>) {
        // Checks run only when there are suspects and a service. A failed check is logged and
        // sends no results.
        val results = if (suspects.isNotEmpty() && svc != null) withContext(Dispatchers.IO) {
            try { BypassCheck.parse(svc.checkSites(suspects)) }
            catch (e: Exception) { Log.w("BypassCheck", "check: ${e.message}"); emptyList() }
        } else emptyList()
        var anonChecks: JSONArray? = BypassCheck.report(results)

        var answer: BypassAdvisor.Answer? = null
        val deadline = System.currentTimeMillis() + 180_000L
        while (waiting.isShowing) {
            waiting.setMessage(getString(R.string.bypass_advice_asking))
            val a = try { BypassAdvisor.ask(this, prefs, hosts, anonChecks) }
                    catch (e: Exception) { Log.w("BypassAdvisor", "ask: ${e.message}"); null }
            anonChecks = null // only the first ask attaches checks
            // Polling stops on a failed ask, on any direct hosts, when nothing is pending, or
            // after the deadline. For example, an answer with pending 2 at 40 s keeps waiting
            // another 20 s.
            if (a == null || a.direct.isNotEmpty() || a.pending == 0 || System.currentTimeMillis() > deadline) {
                answer = a; break
            }
            waiting.setMessage(getString(R.string.bypass_advice_thinking, a.pending))
            delay(20_000L)
        }
        // Popup closed by the user while we were waiting = cancel — don't show the advice.
        if (waiting.isShowing) {
            waiting.dismiss()
            showBypassAdvice(answer, results)
        }
    }

    // Suspects are collected only while the service reports that it is connected.
    val suspects = if (svc != null && svc.connected?.value == true) {
        withContext(Dispatchers.IO) { svc.suspectSites(bypass) }
    } else emptyList()

    // Without prior consent, the user chooses between checking the suspects and getting advice
    // with no checks.
    if (suspects.isNotEmpty() && !BypassCheck.agreed(prefs)) {
        askCheckConsent(
            { adviseWith(suspects) },
            { adviseWith(emptyList()) },
        )
    } else {
        adviseWith(suspects)
    }
}
