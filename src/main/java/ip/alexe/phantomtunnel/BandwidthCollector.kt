/*
 * Forwards each bandwidth history value from a flow to the activity's showBandwidth.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.FlowCollector

internal class BandwidthCollector(
    private val activity: MainActivity,
) : FlowCollector<BandwidthHistory> {

    override suspend fun emit(history: BandwidthHistory) =
        activity.showBandwidth(history)
}
