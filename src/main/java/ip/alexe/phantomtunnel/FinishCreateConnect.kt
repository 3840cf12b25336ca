/*
 * Lets a no-argument callback trigger the activity's connect-click handler.
 */
package ip.alexe.phantomtunnel

internal class FinishCreateConnect(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.onConnectClick() }
}
