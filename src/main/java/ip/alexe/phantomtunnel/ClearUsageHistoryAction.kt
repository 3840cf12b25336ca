/*
 * Wraps MainActivity.confirmClearUsageHistory as a no-argument function value that calls it on
 * each invoke.
 */
package ip.alexe.phantomtunnel

internal class ClearUsageHistoryAction(private val activity: MainActivity) :
    () -> Unit {
    override fun invoke() = activity.confirmClearUsageHistory()
}
