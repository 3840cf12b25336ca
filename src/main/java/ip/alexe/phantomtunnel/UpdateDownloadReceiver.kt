package ip.alexe.phantomtunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Tap on the update offer notification: download the update now, metered or not. */
class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "ip.alexe.phantomtunnel.action.DOWNLOAD_UPDATE") UpdateManager.downloadNow(context)
    }
}
