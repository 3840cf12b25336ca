/*
 * Checks one host through the service and returns the first parsed result, or null if the check
 * fails or nothing parses.
 */
package ip.alexe.phantomtunnel

import android.util.Log

internal suspend fun MainActivity.checkSiteResult(svc: VpnTunnelService, host: String): BypassCheck.Result? =
    try { BypassCheck.parse(svc.checkSites(listOf(host))).firstOrNull() }
    catch (e: Exception) { Log.w("BypassCheck", "check $host: ${e.message}"); null }
