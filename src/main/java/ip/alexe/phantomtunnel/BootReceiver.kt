package ip.alexe.phantomtunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Reconnects after a reboot, only when the user enabled "Start on boot"
 * in settings (off by default) and accepted the VPN disclosure.
 */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
    val prefs = context.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
    if (!prefs.getBoolean("start_on_boot", false)) return
    if (!VpnDisclosure.accepted(prefs)) return
    // Both a non-blank server and a non-blank stored key are needed; a saved token alone does not
    // trigger auto-connect.
    val hasServer = prefs.getString("server", "")?.trim()?.isNotEmpty() == true
    val hasKey = SecurePrefs.getString(context, "active_key").trim().isNotEmpty()
    if (!hasServer || !hasKey) return           // nothing to connect to

    ContextCompat.startForegroundService(
      context,
      Intent(context, VpnTunnelService::class.java)
        .setAction("ip.alexe.phantomtunnel.VPN_AUTO_CONNECT"),
    )
  }
}
