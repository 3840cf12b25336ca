package ip.alexe.phantomtunnel

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal suspend fun observeConnected(svc: VpnTunnelService, activity: MainActivity) {
    svc.connected.collect { connected ->
        activity.updateUI(connected)
        activity.updateTopology()
        AppShortcuts.refresh(activity, connected, activity.currentHasSession(), activity.currentCanShare())
        // The update check and the country fetch (for the menu's bypass offer) run on every emitted
        // true, not just the first.
        if (connected) {
            UpdateManager.checkInBackground(activity)
            activity.lifecycleScope.launch { BypassCountry.fetch(activity, activity.prefs) }
        }
    }
}
