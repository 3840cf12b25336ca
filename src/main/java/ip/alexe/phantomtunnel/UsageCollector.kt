/*
 * Converts each batch of usage rows to TrafficFeed.Seen entries, ingests them into the lens feed,
 * then bumps lensFeedVersion.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.lens.TrafficFeed
import kotlinx.coroutines.flow.FlowCollector

internal class UsageCollector(
    private val activity: MainActivity,
) : FlowCollector<List<UsageRow>> {

    override suspend fun emit(rows: List<UsageRow>) {
        // Label, bytesIn and bytesOut carry over unchanged into each entry.
        val seen = rows.map { TrafficFeed.Seen(it.label, it.bytesIn, it.bytesOut) }
        activity.lensFeed.ingest(seen)
        activity.lensFeedVersion.intValue = activity.lensFeedVersion.intValue + 1
    }
}
