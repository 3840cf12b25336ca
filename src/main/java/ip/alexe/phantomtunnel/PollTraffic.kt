/*
 * Refreshes traffic and topology on the activity every two seconds until the calling coroutine is
 * cancelled.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun pollTraffic(activity: MainActivity) = coroutineScope {
    while (isActive) {
        activity.updateTraffic()
        activity.updateTopology()
        delay(2_000)
    }
}
