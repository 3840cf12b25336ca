/*
 * Lets the user name a hotspot access-point interface and switch routing of its traffic into the
 * VPN tunnel on or off, keeping both choices in private preferences. It binds to VpnTunnelService,
 * and once connected it collects the service's gateway stream to show which TUN interface matches
 * the current gateway. A toggle first saves the choice. It then runs a coroutine that checks root,
 * the gateway and the TUN lookup before calling HotspotRouter.enable, or calls
 * HotspotRouter.disable directly. Root checks, interface lookups and router calls run on
 * Dispatchers.IO, and their results are written to the views back on the main thread.
 */
package ip.alexe.phantomtunnel.hotspotroute

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ip.alexe.phantomtunnel.R
import ip.alexe.phantomtunnel.VpnTunnelService
import ip.alexe.phantomtunnel.databinding.ActivityHotspotRouteBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen for routing hotspot clients into the active VPN tunnel.
 *
 * The Activity binds to VpnTunnelService so the TUN interface is re-resolved
 * whenever the tunnel gateway changes, not only when the user tapped the checkbox.
 */
class HotspotRouteActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHotspotRouteBinding
    /**
     * Lazy, so the preferences are opened on first use in onCreate; onCreate reads the same two
     * keys that onToggle writes.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("pt_prefs", MODE_PRIVATE)
    }

    private var vpnService: VpnTunnelService? = null
    /**
     * Holds bindService's result so onDestroy unbinds only when the bind call succeeded.
     */
    private var serviceBound = false
    // The latest toggle's work; a new toggle cancels it and waits for it, so the last one wins.
    private var toggleJob: Job? = null

    private val vpnSvcConn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName, binder: IBinder) {
            // vpnService must be set before observeTunIface, which returns at once while it is
            // null.
            vpnService = (binder as VpnTunnelService.LocalBinder).service()
            observeTunIface()
        }

        override fun onServiceDisconnected(n: ComponentName) {
            // With the service gone, onToggle reads a blank gateway and only reports that the
            // setting is saved for later.
            vpnService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHotspotRouteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.inputApIface.setText(prefs.getString("hotspot_route_ap_iface", ""))
        // Restored before the listener is attached below, so setting the checkbox here does not
        // start a toggle.
        binding.cbHotspotRouteEnabled.isChecked = prefs.getBoolean("hotspot_route_enabled", false)

        checkRoot()

        binding.btnDetectAp.setOnClickListener { detectApInterface() }
        binding.cbHotspotRouteEnabled.setOnCheckedChangeListener { _, isChecked ->
            onToggle(isChecked)
        }

        // bindService is called once in onCreate and undone in onDestroy.
        serviceBound = bindService(
            Intent(this, VpnTunnelService::class.java),
            vpnSvcConn,
            Context.BIND_AUTO_CREATE,
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        if (serviceBound) {
            unbindService(vpnSvcConn)
            serviceBound = false
        }
    }

    private fun checkRoot() {
        binding.tvRootStatus.text = getString(R.string.hotspot_root_checking)
        lifecycleScope.launch {
            // HotspotRouter.hasRoot runs off the main thread; the label is set back on the main
            // dispatcher.
            val hasRoot = withContext(Dispatchers.IO) { HotspotRouter.hasRoot() }
            binding.tvRootStatus.text =
                getString(if (hasRoot) R.string.hotspot_root_ok else R.string.hotspot_root_missing)
        }
    }

    /**
     * Detect AP/hotspot interface candidates and let the user choose one if
     * there are several.
     */
    private fun detectApInterface() {
        binding.tvStatusLog.text = getString(R.string.hotspot_detecting)
        lifecycleScope.launch {
            val candidates = withContext(Dispatchers.IO) {
                HotspotRouter.listCandidateApInterfaces()
            }
            // No candidates: only a message is shown, and the input field keeps its text.
            if (candidates.isEmpty()) {
                binding.tvStatusLog.text = getString(R.string.hotspot_no_candidates)
                return@launch
            }
            // Exactly one candidate is filled in without asking; two or more open a picker dialog.
            if (candidates.size == 1) {
                binding.inputApIface.setText(candidates.first())
                binding.tvStatusLog.text = getString(R.string.hotspot_detected, candidates.first())
                return@launch
            }

            MaterialAlertDialogBuilder(this@HotspotRouteActivity)
                .setTitle(getString(R.string.hotspot_pick_iface))
                .setItems(candidates.toTypedArray()) { _, which ->
                    binding.inputApIface.setText(candidates[which])
                    // which is the tapped row's index, and the rows are in the same order as
                    // candidates.
                    binding.tvStatusLog.text = getString(R.string.hotspot_selected, candidates[which])
                }
                .show()
        }
    }

    private fun observeTunIface() {
        val svc = vpnService ?: return
        lifecycleScope.launch {
            // Gateway values are handled one after another, so a slow findTunInterface delays the
            // next update; collection stops when the lifecycle scope is cancelled. A blank gateway
            // is shown as a disconnected tunnel.
            svc.gateway.collect { gw ->
                if (gw.isBlank()) {
                    binding.tvTunIface.text = getString(R.string.hotspot_tun_disconnected)
                    return@collect
                }
                binding.tvTunIface.text = getString(R.string.hotspot_tun_resolving)
                val tun = withContext(Dispatchers.IO) { HotspotRouter.findTunInterface(gw) }
                binding.tvTunIface.text = if (tun != null) {
                    getString(R.string.hotspot_tun_found, tun, gw)
                } else {
                    getString(R.string.hotspot_tun_missing, gw)
                }
            }
        }
    }

    private fun onToggle(enabled: Boolean) {
        val apIface = binding.inputApIface.text?.toString().orEmpty().trim()

        // Reject empty or invalid interface names before doing anything.
        if (enabled && apIface.isEmpty()) {
            Toast.makeText(this, getString(R.string.hotspot_enter_iface), Toast.LENGTH_SHORT).show()
            // Unchecking fires the listener again with false, so the disabled state is saved and
            // the disable path runs.
            binding.cbHotspotRouteEnabled.isChecked = false
            return
        }

        if (enabled && !HotspotRouter.isValidIfaceName(apIface)) {
            Toast.makeText(this, getString(R.string.hotspot_invalid_iface), Toast.LENGTH_SHORT).show()
            binding.cbHotspotRouteEnabled.isChecked = false
            return
        }

        // Saved before the root and tunnel checks, so the choice is kept even when it cannot be
        // applied yet.
        prefs.edit()
            .putBoolean("hotspot_route_enabled", enabled)
            .putString("hotspot_route_ap_iface", apIface)
            .apply()

        val previous = toggleJob
        toggleJob = lifecycleScope.launch {
            // Cancelling and joining inside the new job means this toggle's work starts only after
            // the previous one has finished. For example, on then quickly off: the enable job is
            // cancelled at its next suspension, and only then does disable run.
            previous?.cancelAndJoin()
            if (enabled) {
                val hasRoot = withContext(Dispatchers.IO) { HotspotRouter.hasRoot() }
                if (!hasRoot) {
                    Toast.makeText(this@HotspotRouteActivity, getString(R.string.hotspot_no_root), Toast.LENGTH_SHORT).show()
                    // Unchecking here also re-enters onToggle with false.
                    binding.cbHotspotRouteEnabled.isChecked = false
                    return@launch
                }

                // A null service or a missing gateway both become an empty string and take the
                // saved-for-later branch.
                val gateway = vpnService?.gateway?.value.orEmpty()
                if (gateway.isBlank()) {
                    binding.tvStatusLog.text = getString(R.string.hotspot_saved_later)
                    return@launch
                }

                val tunIface = withContext(Dispatchers.IO) { HotspotRouter.findTunInterface(gateway) }
                // No TUN interface matches the gateway yet; the setting stays saved and the user
                // is told to retry.
                if (tunIface == null) {
                    binding.tvStatusLog.text = getString(R.string.hotspot_saved_retry)
                    return@launch
                }

                val result = withContext(Dispatchers.IO) {
                    HotspotRouter.enable(applicationContext, tunIface, apIface)
                }
                binding.tvStatusLog.text = getString(
                    R.string.hotspot_applied, tunIface, apIface, result.output
                )
            } else {
                // Disabling needs no root check, gateway or TUN lookup in this method.
                val result = withContext(Dispatchers.IO) { HotspotRouter.disable(applicationContext) }
                binding.tvStatusLog.text = getString(R.string.hotspot_disabled, result.output)
            }
        }
    }
}
