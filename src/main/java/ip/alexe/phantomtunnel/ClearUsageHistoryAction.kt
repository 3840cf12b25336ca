package ip.alexe.phantomtunnel

import kotlin.jvm.internal.Lambda

/**
 * Callback that only forwards to the activity's confirmClearUsageHistory.
 */
internal class ClearUsageHistoryAction(private val activity: MainActivity) :
    Lambda<Unit>(0),
    () -> Unit {
    override fun invoke() = activity.confirmClearUsageHistory()
}
