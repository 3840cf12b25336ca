/*
 * Turns update-check status emissions into long toasts on the activity, but only for statuses
 * flagged for the user.
 */
package ip.alexe.phantomtunnel

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveUpdateStatusCollector(private val activity: MainActivity) : FlowCollector<UpdateStatus.Info?> {
    override suspend fun emit(info: UpdateStatus.Info?) {
        // Null statuses and those not meant for the user show nothing.
        if (info == null || !info.reportToUser) return
        when (info.state) {
            // The when yields null here, so the trailing let skips the toast while a check is
            // still running.
            UpdateStatus.State.CHECKING -> null
            UpdateStatus.State.FAILED ->
                activity.getString(R.string.main_update_check_failed)
            UpdateStatus.State.ALREADY_RUNNING ->
                activity.getString(R.string.main_update_check_busy)
            UpdateStatus.State.NOT_CONFIGURED ->
                activity.getString(R.string.main_update_not_configured)
            UpdateStatus.State.UP_TO_DATE ->
                activity.getString(R.string.main_update_none)
            // Waiting and ready messages also carry the offered version name.
            UpdateStatus.State.WAITING_TO_DOWNLOAD ->
                activity.getString(R.string.main_update_waiting, info.versionName)
            UpdateStatus.State.READY ->
                activity.getString(R.string.main_update_ready, info.versionName)
        }?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
    }
}
