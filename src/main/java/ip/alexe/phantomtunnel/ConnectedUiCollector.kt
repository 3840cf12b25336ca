/*
 * Refreshes the activity's UI on each emission from the service's connected state as read at that
 * moment, not from the emitted value.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedUiCollector(
    private val activity: MainActivity,
    private val svc: VpnTunnelService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.updateUI(svc.connected.value)
    }
}
