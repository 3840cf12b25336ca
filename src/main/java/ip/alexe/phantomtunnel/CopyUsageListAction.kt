/*
 * Wraps MainActivity.copyUsageList as a no-argument function value that calls it on each invoke.
 */
package ip.alexe.phantomtunnel

internal class CopyUsageListAction(private val activity: MainActivity) :
    () -> Unit {
    override fun invoke() = activity.copyUsageList()
}
