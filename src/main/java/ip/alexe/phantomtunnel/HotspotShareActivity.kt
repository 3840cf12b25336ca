package ip.alexe.phantomtunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivityHotspotShareBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen for the SOCKS5 "Hotspot share" feature. Shows the hotspot address(es) with the
 * user/password, the enable toggle, and a status line refreshed on a poll (~2s) while the
 * screen is visible.
 */
class HotspotShareActivity : androidx.appcompat.app.AppCompatActivity() {

    private lateinit var binding: ActivityHotspotShareBinding
    private var polling: Job? = null

    // Live tunnel service, bound while the screen is visible to read the share state.
    private var svc: VpnTunnelService? = null
    private var serviceBound = false
    private val vpnSvcConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            svc = (binder as VpnTunnelService.LocalBinder).service()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            svc = null
        }
    }

    private var addresses: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHotspotShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set the saved state before attaching the listener, so restoring the box does not call
        // setEnabled or reconnect the tunnel.
        binding.cbHotspotShare.isChecked = HotspotShare.enabled(this)
        binding.cbHotspotShare.setOnCheckedChangeListener { _, checked ->
            HotspotShare.setEnabled(this, checked)
            applyNow()
        }

        binding.btnHotspotShareCopy.setOnClickListener { copyLogin() }

        binding.btnHotspotShareNewPass.setOnClickListener {
            HotspotShare.newPassword(this)
            // Apply the new password right away if sharing is on.
            if (HotspotShare.enabled(this)) applyNow()
            // Show the new password now rather than on the next poll.
            render()
        }

        render()
    }

    override fun onStart() {
        super.onStart()
        // Bind the live service while this screen is visible; unbound in onStop.
        serviceBound = bindService(
            Intent(this, VpnTunnelService::class.java), vpnSvcConn, Context.BIND_AUTO_CREATE
        )

        // Refresh the address list + status every ~2s while visible.
        polling = lifecycleScope.launch {
            while (isActive) {
                // The address lookup runs on IO; render() needs the main thread, which
                // lifecycleScope resumes on.
                addresses = withContext(Dispatchers.IO) {
                    HotspotShare.hotspotAddresses(this@HotspotShareActivity)
                }
                render()
                delay(2000)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancel so no render runs after stop; onStart starts a fresh loop each time.
        polling?.cancel()
        polling = null
        // Only unbind when bindService returned true; unbinding a connection that never bound
        // throws.
        if (serviceBound) {
            unbindService(vpnSvcConn)
            serviceBound = false
        }
        // onServiceDisconnected does not fire on unbindService, so the reference is dropped here
        // to stop status() and applyNow() from using a service this screen no longer holds.
        svc = null
    }

    /** Make a mid-session enable/password change apply now by reconnecting the tunnel,
     *  but only if the tunnel is actually up or starting. No-op when idle. */
    private fun applyNow() {
        // Until onServiceConnected runs, svc is null and a change is only saved, not applied.
        val service = svc ?: return
        if (service.connected.value || service.connecting.value) {
            Toast.makeText(this, R.string.hotspot_share_reconnecting, Toast.LENGTH_SHORT).show()
            service.reconnectIfActive()
        }
    }

    private fun render() {
        val creds = HotspotShare.current(this)
        val hosts = if (addresses.isEmpty()) "—" else addresses.joinToString(", ")
        binding.tvHotspotShareLogin.text =
            getString(R.string.hotspot_share_login_fmt, hosts, creds.port, creds.user, creds.pass)
        binding.tvHotspotShareStatus.text = status()
    }

    private fun status(): String {
        if (!HotspotShare.enabled(this)) return getString(R.string.hotspot_share_status_off)
        val service = svc
        if (service == null || !service.connected.value) {
            return getString(R.string.hotspot_share_status_no_vpn)
        }
        val s = service.hotspotShareState()
        // Order matters: a reported error outranks "starting", and "no hotspot" shows only once
        // the share is running.
        return when {
            s.error.isNotEmpty() -> getString(R.string.hotspot_share_status_error, s.error)
            !s.running -> getString(R.string.hotspot_share_status_starting)
            addresses.isEmpty() -> getString(R.string.hotspot_share_status_no_hotspot)
            else -> getString(R.string.hotspot_share_status_running, s.clients)
        }
    }

    private fun copyLogin() {
        val creds = HotspotShare.current(this)
        // Only the first address is copied; with none, the dash placeholder goes in its place.
        val host = addresses.firstOrNull() ?: "—"
        val text = getString(R.string.hotspot_share_login_fmt, host, creds.port, creds.user, creds.pass)
        val cm = getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("SOCKS5", text))
        Toast.makeText(this, R.string.hotspot_share_copied, Toast.LENGTH_SHORT).show()
    }
}
