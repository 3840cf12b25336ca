package ip.alexe.phantomtunnel

import android.app.AlertDialog
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

private suspend fun MainActivity.adviseWith(
    suspects: List<String>,
    svc: VpnTunnelService?,
    waiting: AlertDialog,
    hosts: List<String>,
    prefs: SharedPreferences,
) {
    // With no suspects or no service the check is skipped; a failed check gives empty results, so
    // advice is still asked for.
    val results = if (suspects.isNotEmpty() && svc != null) withContext(Dispatchers.IO) {
        try { BypassCheck.parse(svc.checkSites(suspects)) }
        catch (e: Exception) { Log.w("BypassCheck", "check: ${e.message}"); emptyList() }
    } else emptyList()
    var anonChecks: JSONArray? = BypassCheck.report(results)

    var answer: BypassAdvisor.Answer? = null
    // The deadline is tested only after each answer, so one ask can follow it.
    val deadline = System.currentTimeMillis() + 180_000L
    while (waiting.isShowing) {
        waiting.setMessage(getString(R.string.bypass_advice_asking))
        val a = try { BypassAdvisor.ask(this, prefs, hosts, anonChecks) }
                catch (e: Exception) { Log.w("BypassAdvisor", "ask: ${e.message}"); null }
        anonChecks = null // only the first ask attaches checks
        // Stop on a failed ask, any direct advice or nothing pending; otherwise wait 20 seconds
        // and ask again.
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
