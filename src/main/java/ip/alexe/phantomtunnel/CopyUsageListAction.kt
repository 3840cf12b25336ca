package ip.alexe.phantomtunnel

import kotlin.jvm.internal.Lambda

/**
 * Zero-argument callback that forwards to the activity's copyUsageList.
 */
internal class CopyUsageListAction(private val activity: MainActivity) :
    Lambda<Unit>(0),
    () -> Unit {
    override fun invoke() = activity.copyUsageList()
}
