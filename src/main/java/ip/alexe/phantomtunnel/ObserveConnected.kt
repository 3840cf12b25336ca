package ip.alexe.phantomtunnel

internal suspend fun observeConnected(svc: VpnTunnelService, activity: MainActivity) {
    svc.connected.collect { connected ->
        activity.updateUI(connected)
        activity.updateTopology()
        AppShortcuts.refresh(activity, connected, activity.currentHasSession(), activity.currentCanShare())
        // The update check runs on every emitted true, not just the first.
        if (connected) UpdateManager.checkInBackground(activity)
    }
}
