package ip.alexe.phantomtunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivityMainBinding
import ip.alexe.phantomtunnel.lens.ConnectMode
import ip.alexe.phantomtunnel.lens.LensPath
import ip.alexe.phantomtunnel.lens.TrafficFeed
import ip.alexe.phantomtunnel.lens.UsageCard
import ip.alexe.phantomtunnel.lens.UsageCardState
import ip.alexe.phantomtunnel.lens.UsageItem
import ip.alexe.phantomtunnel.lens.UsageWords
import ip.alexe.phantomtunnel.lens.VpnHero
import ip.alexe.phantomtunnel.lens.VpnVisualState
import kotlinx.coroutines.Job
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var prefs: SharedPreferences

    val lensFeed = TrafficFeed()
    val lensFeedVersion = mutableIntStateOf(0)
    var usageKind = 0
    var usagePeriod = 0

    internal var svc: VpnTunnelService? = null
    private var flows: Job? = null
    internal var connected = false
    internal var lastStatus: String? = null
    private var bandwidth = BandwidthHistory()

    // What the two ComposeViews draw.
    private var visual by mutableStateOf(VpnVisualState.DISCONNECTED)
    private var mode by mutableStateOf(ConnectMode.CONNECT)
    private var path by mutableStateOf<LensPath?>(null)
    private var usage by mutableStateOf(UsageCardState(0, 0, emptyList(), "", "", 0L, false))

    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startVpn()
        else Toast.makeText(this, R.string.main_vpn_permission_denied, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = SavedConnection.prefs(this)
        finishCreate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (svc != null) connectIfAsked()
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, VpnTunnelService::class.java), conn, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        flows?.cancel()
        unbindService(conn)
        svc = null
        super.onStop()
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as VpnTunnelService.LocalBinder).service()
            svc = s
            val a = this@MainActivity
            flows = lifecycleScope.launch {
                launch { s.connected.collect(ConnectedUiCollector(a, s)) }
                launch { collectConnecting(s, a) }
                launch { collectLog(s, a) }
                launch { collectBandwidth(s, a) }
                launch { collectDirect(s, a) }
                launch { collectUsage(s, a) }
                launch { collectVpnCidr(s, a) }
                launch { observeExitIp(s, a) }
                launch { observeGateway(s, a) }
                launch { observeSessionHealth(s, a) }
                launch { pollTraffic(a) }
            }
            // JoinActivity asks for this after joining a network.
            if (prefs.getBoolean("pending_overlay_reconnect", false)) {
                prefs.edit().remove("pending_overlay_reconnect").apply()
                s.reconnectIfActive()
            }
            connectIfAsked()
        }

        override fun onServiceDisconnected(name: ComponentName?) { svc = null }
    }

    /** The "tap to connect" notification and the shortcuts open this screen with [ACTION_CONNECT]. */
    private fun connectIfAsked() {
        if (intent?.action != ACTION_CONNECT) return
        intent.action = null
        if (svc?.connected?.value != true) onConnectClick()
    }

    internal fun finishCreate() {
        val reduceMotion = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        val onConnect = FinishCreateConnect(this)
        binding.lens.setContent {
            val label = getString(when (mode) {
                ConnectMode.CONNECT -> R.string.main_connect
                ConnectMode.CANCEL -> R.string.main_cancel
                ConnectMode.DISCONNECT -> R.string.main_disconnect
            })
            VpnHero(visual, lensFeed, reduceMotion, lensFeedVersion.intValue, path, mode, label,
                onConnect, spoken = binding.tvStatus.text.toString())
        }
        val words = UsageWords(
            getString(R.string.main_usage_label), getString(R.string.main_usage_apps),
            getString(R.string.main_usage_sites),
            listOf(getString(R.string.main_usage_period_session), getString(R.string.main_usage_period_today),
                getString(R.string.main_usage_period_week), getString(R.string.main_usage_period_all)),
            getString(R.string.main_usage_copy), getString(R.string.main_usage_clear),
            getString(R.string.main_usage_more), getString(R.string.main_usage_show_all),
            getString(R.string.main_usage_show_more), getString(R.string.main_usage_show_less),
            getString(R.string.main_usage_now), getString(R.string.main_usage_kept),
        )
        binding.usage.setContent {
            UsageCard(usage, words, UsageBytesFormatter, UsageRelativeTimeFormatter,
                UsageKindSetter(this), UsagePeriodSetter(this),
                CopyUsageListAction(this), ClearUsageHistoryAction(this))
        }
        updateUI(false)
        renderUsage()
    }

    fun updateUI(connected: Boolean) {
        this.connected = connected
        val connecting = svc?.connecting?.value == true
        visual = VpnVisualState.of(connected, connecting, lastStatus)
        mode = when {
            connecting -> ConnectMode.CANCEL
            connected -> ConnectMode.DISCONNECT
            else -> ConnectMode.CONNECT
        }
        val (text, color) = when (visual) {
            VpnVisualState.CONNECTED -> R.string.main_status_connected_vpn to R.color.status_connected
            VpnVisualState.CONNECTING -> R.string.main_connecting to R.color.status_connecting
            VpnVisualState.RECONNECTING -> R.string.main_reconnecting to R.color.status_connecting
            VpnVisualState.ERROR -> R.string.main_connection_trouble to R.color.status_idle
            VpnVisualState.DISCONNECTED -> R.string.main_status_disconnected to R.color.status_idle
        }
        binding.tvStatus.setText(text)
        binding.tvStatus.setTextColor(ContextCompat.getColor(this, color))
    }

    /** The status follows the last log line ("↺ …" reconnecting, "✗ …" failed). */
    fun showLog(lines: List<String>) {
        lastStatus = lines.lastOrNull()
        updateUI(connected)
    }

    fun onConnectClick() {
        val s = svc ?: return
        if (s.connecting.value) { s.disconnect(); return }
        if (s.connected.value) {
            AlertDialog.Builder(this)
                .setTitle(R.string.main_disconnect_confirm_title)
                .setMessage(R.string.main_disconnect_confirm_message)
                .setNegativeButton(R.string.main_cancel, null)
                .setPositiveButton(R.string.main_disconnect, DialogClickListener(2, { s.disconnect() }))
                .show()
            return
        }
        val config = SavedConnection.config(this)
        if (config == null) {
            Toast.makeText(this, R.string.main_server_key_required, Toast.LENGTH_SHORT).show()
            return
        }
        VpnDisclosure.prompt(this, prefs) { requestVpnPermission() }
    }

    private fun requestVpnPermission() {
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else startVpn()
    }

    private fun startVpn() {
        SavedConnection.config(this)?.let { svc?.connect(it) }
    }

    // --- lens ---

    fun showBandwidth(history: BandwidthHistory) {
        bandwidth = history
        updateTopology()
    }

    /** Live usage rows change every poll; the card follows them. */
    fun updateTraffic() = renderUsage()

    /** Rebuilds the path labels of the lens from the service's state. */
    fun updateTopology() {
        val s = svc
        if (s == null || !s.connected.value) { path = null; return }
        val server = s.exitIp.value.ifBlank { s.gateway.value.ifBlank { SavedConnection.server(prefs).substringBefore(':') } }
        val rateIn = bandwidth.inBps.lastOrNull()
        val rateOut = bandwidth.outBps.lastOrNull()
        val waiting = getString(R.string.main_bandwidth_waiting)
        val totals = s.usageSites.value
        val health = SessionHealthLine.text(s.sessionHealth.value, SystemClock.elapsedRealtime(),
            SessionHealthLine.Formats(getString(R.string.session_up), getString(R.string.session_ping),
                getString(R.string.session_reconnects), getString(R.string.session_secs),
                getString(R.string.session_mins), getString(R.string.session_hours_mins), getString(R.string.session_ms)))
        path = LensPath(
            getString(R.string.path_you), getString(R.string.path_internet), server,
            rateOut?.let { VpnTunnelService.formatBytes(it.toLong()) + "/s" } ?: waiting,
            rateIn?.let { VpnTunnelService.formatBytes(it.toLong()) + "/s" } ?: "",
            VpnTunnelService.formatBytes(totals.sumOf { it.bytesOut }),
            VpnTunnelService.formatBytes(totals.sumOf { it.bytesIn }),
            health ?: "", bandwidth.inBps, bandwidth.outBps,
        )
    }

    // --- usage card ---

    private fun usageRows(): List<UsageRow> {
        val apps = usageKind == 0
        val now = System.currentTimeMillis()
        val live = svc?.usageMonitor?.snapshot()?.let { (a, s) ->
            UsageSession(now, UsageHistory.afterBaseline(a, true), UsageHistory.afterBaseline(s, false))
        }
        val since = when (usagePeriod) {
            0 -> Long.MAX_VALUE
            1 -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            2 -> now - 7L * 24 * 3600_000
            else -> 0L
        }
        val history = UsageHistory.decode(prefs.getString(UsageHistory.PREF_KEY, "") ?: "")
        return UsageHistory.merge(history.filter { it.atMs >= since } + listOfNotNull(live), apps)
    }

    fun renderUsage() {
        val rows = usageRows()
        val apps = usageKind == 0
        usage = UsageCardState(
            usageKind, usagePeriod,
            rows.map { UsageItem(it.key, it.label, it.bytesIn, it.bytesOut, it.lastSeenMs, null) },
            resources.getQuantityString(
                if (apps) R.plurals.main_usage_apps_count else R.plurals.main_usage_sites_count, rows.size, rows.size),
            getString(if (apps) R.string.main_usage_empty_apps else R.string.main_usage_empty),
            System.currentTimeMillis(), rows.isNotEmpty(),
        )
    }

    fun copyUsageList() {
        val text = usage.items.joinToString("\n") { "${it.label}\t${UsageBytesFormatter(it.total)}" }
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("usage", text))
        Toast.makeText(this, R.string.main_usage_copied, Toast.LENGTH_SHORT).show()
    }

    fun confirmClearUsageHistory() {
        AlertDialog.Builder(this)
            .setTitle(R.string.main_usage_clear_title)
            .setMessage(R.string.main_usage_clear_message)
            .setNegativeButton(R.string.main_cancel, null)
            .setPositiveButton(R.string.main_usage_clear) { d, w -> confirmClearUsage(this, d, w) }
            .show()
    }

    companion object {
        const val ACTION_CONNECT = "ip.alexe.phantomtunnel.CONNECT"

        @JvmStatic
        fun confirmClearUsage(activity: MainActivity, d: DialogInterface, which: Int) {
            activity.prefs.edit().remove(UsageHistory.PREF_KEY).apply()
            // The running session counts from now on.
            activity.svc?.usageMonitor?.snapshot()?.let { (apps, sites) -> UsageHistory.setLiveBaseline(apps, sites) }
            activity.renderUsage()
            Toast.makeText(activity, R.string.main_usage_cleared, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onDialogConfirm(action: () -> Unit, d: DialogInterface, which: Int) = action()
    }
}
