/*
 * Ignores each emitted string and just asks the activity to refresh its topology.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.FlowCollector

internal class TopologyCollector(
    private val activity: MainActivity,
) : FlowCollector<String> {

    override suspend fun emit(value: String) =
        activity.updateTopology()
}
