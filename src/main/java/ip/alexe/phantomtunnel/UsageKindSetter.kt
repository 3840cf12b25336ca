/*
 * Saves the checked id as the usage kind, then redraws usage.
 */
package ip.alexe.phantomtunnel

internal class UsageKindSetter(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(checkedId: Int) {
        activity.usageKind = checkedId
        activity.renderUsage()
    }
}
