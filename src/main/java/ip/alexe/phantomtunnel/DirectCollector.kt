/*
 * Feeds each map of direct-site counts into the activity's lens feed, then increments
 * lensFeedVersion after every ingest.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.FlowCollector

internal class DirectCollector(
    private val activity: MainActivity,
) : FlowCollector<Map<String, Long>> {

    override suspend fun emit(directCounts: Map<String, Long>) {
        activity.lensFeed.ingestDirect(directCounts)
        activity.lensFeedVersion.intValue = activity.lensFeedVersion.intValue + 1
    }
}
