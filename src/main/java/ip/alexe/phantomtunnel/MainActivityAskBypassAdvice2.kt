package ip.alexe.phantomtunnel

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.askBypassAdvice(svc: VpnTunnelService?, bypass: Set<String>, prefs: SharedPreferences) {
    // Suspects are gathered only while the tunnel reports connected.
    val suspects = if (svc != null && svc.connected?.value == true) {
        withContext(Dispatchers.IO) { svc.suspectSites(bypass) }
    } else emptyList()

    // Consent is asked only when there is something to check; declining still gets advice, without
    // checks.
    if (suspects.isNotEmpty() && !BypassCheck.agreed(prefs)) {
        askCheckConsent(
            { adviseWith(suspects) },
            { adviseWith(emptyList()) },
        )
    } else {
        adviseWith(suspects)
    }
}
