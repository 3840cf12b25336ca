/*
 * Saves the checked id as the usage period, then redraws usage.
 */
package ip.alexe.phantomtunnel

internal class UsagePeriodSetter(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(checkedId: Int) {
        activity.usagePeriod = checkedId
        activity.renderUsage()
    }
}
