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
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import ip.alexe.phantomtunnel.tunnel.crypto.DeviceKey
import ip.alexe.phantomtunnel.veil.Veil
import ip.alexe.phantomtunnel.veil.VeilSheet
import org.json.JSONObject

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
    /** Until the biometric gate is passed nothing of the saved session runs: the service stays unbound. */
    private var locked = false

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
        // A saved session is unlocked first, unless sign-in has just happened.
        if (!intent.getBooleanExtra("skip_biometric_once", false) && BiometricGate.shouldGate(this)) {
            locked = true
            BiometricGate.authenticate(this, {
                locked = false
                finishCreate()
                bindService(Intent(this, VpnTunnelService::class.java), conn, BIND_AUTO_CREATE)
            }) {
                Toast.makeText(this, R.string.biometric_locked, Toast.LENGTH_LONG).show()
                finish()
            }
        } else finishCreate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (svc != null) connectIfAsked()
    }

    override fun onStart() {
        super.onStart()
        if (!locked) bindService(Intent(this, VpnTunnelService::class.java), conn, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        flows?.cancel()
        if (!locked) unbindService(conn)
        svc = null
        super.onStop()
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as VpnTunnelService.LocalBinder).service()
            svc = s
            val a = this@MainActivity
            flows = lifecycleScope.launch {
                launch { observeConnected(s, a) }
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
                launch { observeAuthRejected(s, a) }
                launch { observeEntitlementExpired(s, a) }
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
        setUpAccountMenu()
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
            VpnVisualState.ERROR -> (if (SessionAuth.isDeviceRevoked(lastStatus)) R.string.main_device_revoked
                else R.string.main_connection_trouble) to R.color.status_idle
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

    // --- account menu and dialogs ---

    /** The menu button, the right-edge sheet, the update banner and the launcher shortcuts' share action. */
    private fun setUpAccountMenu() {
        binding.btnAccountMenu.setOnClickListener(MainViewClickListener(this, 1))
        binding.updateBanner.setOnClickListener(MainViewClickListener(this, 0))
        Veil.sheetEdge(this) { accountSheet() }
        lifecycleScope.launch { ConfigRefresh.refresh(this@MainActivity) }
        lifecycleScope.launch { UpdateStatus.offer.collect(ObserveUpdateBannerCollector(this@MainActivity)) }
        lifecycleScope.launch { UpdateStatus.info.collect(ObserveUpdateStatusCollector(this@MainActivity)) }
        UpdateManager.scheduleDailyCheck(this)
        if (intent?.action == ACTION_SHARE) onAccountMenuPick("share")
    }

    internal fun currentHasSession() =
        prefs.getBoolean("key_session", false) || SecurePrefs.getString(this, "active_token").isNotBlank()

    internal fun currentCanShare() = currentHasSession()

    private fun item(label: String, key: String, secondary: Boolean = false) =
        VeilSheet.Item(label, secondary, MenuSheetPick(AccountMenuPickFunction(this), key))

    private fun accountSheet(): VeilSheet {
        val nets = joinedOverlayIds(prefs)
        val active = nets.firstOrNull { isOverlayActive(prefs, it.first) }
        val offer = BypassCountry.offer(prefs)
        val items = listOfNotNull(
            item(getString(R.string.main_menu_settings), "settings"),
            item(when {
                active != null -> getString(R.string.main_menu_networks_named, active.second)
                nets.isNotEmpty() -> getString(R.string.main_menu_networks_count, nets.size)
                else -> getString(R.string.main_menu_networks)
            }, "networks"),
            item(getString(R.string.main_share_access), "share"),
            item(getString(R.string.main_pay), "pay"),
            item(getString(R.string.bypass_advice_menu), "advice"),
            item(getString(R.string.bypass_check_menu), "check"),
            offer?.let { item(BypassCountry.describe(it) { id, args -> getString(id, *args) }, "offer") },
            item(getString(R.string.main_approve_device), "approve"),
            item(getString(R.string.main_this_device), "device"),
            item(getString(R.string.main_install_other), "install"),
            item(getString(R.string.main_recovery_codes), "recovery"),
            item(getString(R.string.main_check_updates), "updates"),
            item(getString(R.string.main_fleet_console), "console")
                .takeIf { prefs.getBoolean("is_admin", false) && !prefs.getString("fleet_console_url", "").isNullOrBlank() },
            item(getString(R.string.main_support_chat), "support"),
            item(getString(R.string.legal_privacy_link), "privacy", true),
            item(getString(R.string.legal_delete_account), "delete", true),
            item(getString(R.string.main_logout), "logout", true),
        )
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        return VeilSheet(getString(R.string.main_menu_account), items, getString(R.string.main_version, version))
    }

    private fun networksSheet(): VeilSheet {
        val nets = joinedOverlayIds(prefs)
        val items = nets.map { (id, name) -> item(NetworksMenuMarkLabel(isOverlayActive(prefs, id), name), "net:$id") } +
            listOfNotNull(
                item(getString(R.string.main_my_networks), "my_networks", true),
                item(getString(R.string.main_join_invite), "join", true),
                item(getString(R.string.main_leave_network), "leave", true).takeIf { nets.isNotEmpty() },
            )
        return VeilSheet(getString(R.string.main_menu_networks), items)
    }

    /** Opens [sheet] over the Veil layer, or as a plain list dialog when no layer is attached. */
    private fun showSheet(sheet: VeilSheet) {
        if (Veil.actions(this, sheet)) return
        AlertDialog.Builder(this).setTitle(sheet.title)
            .setItems(sheet.items.map { it.label }.toTypedArray()) { _, w -> sheet.items[w].onClick() }
            .show()
    }

    fun onAccountMenuPick(key: String?) {
        Veil.dismiss(this)
        when (key) {
            "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
            "networks" -> showSheet(networksSheet())
            "my_networks" -> startActivity(Intent(this, MyNetworksActivity::class.java))
            "join" -> startActivity(Intent(this, JoinActivity::class.java))
            "leave" -> leaveNetwork()
            "share" -> startActivity(Intent(this, ShareAccessActivity::class.java))
            "pay" -> startActivity(Intent(this, PayActivity::class.java))
            "support" -> startActivity(Intent(this, SupportChatActivity::class.java))
            "privacy" -> LegalActivity.open(this, LegalActivity.DOC_PRIVACY)
            "advice" -> if (BypassAdvisor.agreed(prefs)) adviseNow() else AlertDialog.Builder(this)
                .setTitle(R.string.bypass_advice_title_any).setMessage(R.string.bypass_advice_privacy)
                .setNegativeButton(R.string.main_cancel, null)
                .setPositiveButton(R.string.bypass_advice_send, MainDialogClickListener(this, 1)).show()
            "check" -> checkSite()
            "offer" -> BypassCountry.offer(prefs)?.let { showBypassOffer(it) }
            "approve" -> {
                val code = EditText(this).apply { setHint(R.string.main_approve_device_hint) }
                AlertDialog.Builder(this).setTitle(R.string.main_approve_device).setView(code)
                    .setNegativeButton(R.string.main_cancel, null)
                    .setPositiveButton(R.string.main_approve_device, DialogClickListener(2, {
                        lifecycleScope.launch { approveDevice(code.text.toString().trim(), prefs) }
                    })).show()
            }
            "device" -> {
                val address = DeviceIdentity.address(this)
                AlertDialog.Builder(this).setTitle(R.string.main_this_device).setMessage(address)
                    .setPositiveButton(R.string.main_log_copy, DialogClickListener(2, {
                        copy(address, R.string.main_this_device_copied)
                    })).show()
            }
            "install" -> AlertDialog.Builder(this).setTitle(R.string.main_install_other)
                .setMessage(R.string.main_install_other_desc).setNegativeButton(R.string.main_cancel, null)
                .setPositiveButton(R.string.main_install_other_copy, MainDialogClickListener(this, 0)).show()
            "recovery" -> {
                val password = EditText(this).apply {
                    setHint(R.string.recovery_password)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                val totp = EditText(this).apply { setHint(R.string.recovery_totp); inputType = InputType.TYPE_CLASS_NUMBER }
                val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(password); addView(totp) }
                val base = SessionAuth.authBaseUrl(prefs.getString("server", "").orEmpty(), prefs.getString("auth_proxy_port", "").orEmpty())
                AlertDialog.Builder(this).setTitle(R.string.main_recovery_codes).setMessage(R.string.recovery_desc)
                    .setView(form).setNegativeButton(R.string.main_cancel, null)
                    .setPositiveButton(R.string.recovery_generate, ConfirmDialogClickListener(this, base, totp, password)).show()
            }
            "updates" -> {
                UpdateManager.checkNow(this)
                Toast.makeText(this, R.string.main_check_updates_started, Toast.LENGTH_SHORT).show()
            }
            "console" -> lifecycleScope.launch { openFleetConsole(prefs.getString("fleet_console_url", "").orEmpty()) }
            "delete" -> AlertDialog.Builder(this).setTitle(R.string.legal_delete_confirm_title)
                .setMessage(R.string.legal_delete_confirm_message).setNegativeButton(R.string.main_cancel, null)
                .setPositiveButton(R.string.legal_delete_confirm_action, MainDialogClickListener(this, 2)).show()
            "logout" -> logout()
            else -> if (key?.startsWith("net:") == true) {
                rememberOverlayMembership(prefs, key.removePrefix("net:"))
                svc?.reconnectIfActive()
            }
        }
    }

    private fun copy(text: String, toast: Int) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
    }

    private fun leaveNetwork() {
        val net = prefs.getString("network_id", "").orEmpty().ifBlank { return }
        leaveOverlayMembership(prefs, net)
        val server = SessionAuth.joinHost(prefs.getString("server", "").orEmpty(), prefs.getString("auth_proxy_port", "").orEmpty())
        val key = SecurePrefs.getString(this, "active_device_key")
        lifecycleScope.launch {
            if (key.isNotBlank()) revokeOverlayMembership(server,
                JSONObject().put("pubKey", DeviceKey.fromPrivateHex(key).publicKeyHex).put("networkId", net))
            svc?.reconnectIfActive()
        }
    }

    private fun adviseNow() {
        lifecycleScope.launch { askBypassAdvice(svc, prefs.getStringSet("bypass_domains", emptySet()).orEmpty(), prefs) }
    }

    fun askCheckConsent(yes: suspend () -> Unit, no: suspend () -> Unit) {
        AlertDialog.Builder(this).setTitle(R.string.bypass_check_ask).setMessage(R.string.bypass_check_privacy)
            .setNegativeButton(R.string.bypass_check_skip) { _, _ -> lifecycleScope.launch { no() } }
            .setPositiveButton(R.string.bypass_check_go) { _, _ ->
                BypassCheck.agree(prefs)
                lifecycleScope.launch { yes() }
            }.show()
    }

    fun showBypassAdvice(answer: BypassAdvisor.Answer?, results: List<BypassCheck.Result>) {
        val text = when {
            answer == null -> R.string.bypass_advice_unavailable
            answer.direct.isNotEmpty() -> 0
            answer.pending > 0 -> R.string.bypass_advice_pending
            else -> R.string.bypass_advice_none
        }
        if (answer == null || text != 0) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); return }
        val tips = answer.direct
        val checked = BooleanArray(tips.size) { true }
        AlertDialog.Builder(this).setTitle(R.string.bypass_advice_title)
            .setMultiChoiceItems(tips.map { "${it.domain} — ${it.reason}" }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setNegativeButton(R.string.bypass_advice_later, null)
            .setPositiveButton(R.string.bypass_advice_add, MultiDialogClickListener(tips, this, checked, 0)).show()
    }

    private fun checkSite() {
        val s = svc
        if (s == null || !s.connected.value) {
            Toast.makeText(this, R.string.bypass_check_connect_first, Toast.LENGTH_SHORT).show(); return
        }
        val host = EditText(this).apply { setHint(R.string.bypass_domains_placeholder) }
        AlertDialog.Builder(this).setTitle(R.string.bypass_check_menu).setView(host)
            .setNegativeButton(R.string.main_cancel, null)
            .setPositiveButton(R.string.bypass_check_go, DialogClickListener(2, {
                val waiting = android.app.AlertDialog.Builder(this).setMessage(R.string.bypass_check_running).show()
                lifecycleScope.launch { runSiteCheck(waiting, this@MainActivity, BypassProfiles.host(host.text.toString()), s) }
            })).show()
    }

    fun showCheckResult(host: String, result: BypassCheck.Result?) {
        val verdict = when (result?.verdict) {
            null -> R.string.bypass_check_failed
            BypassCheck.Verdict.DIRECT -> R.string.bypass_check_direct
            BypassCheck.Verdict.VPN -> R.string.bypass_check_vpn
            BypassCheck.Verdict.BOTH -> R.string.bypass_check_both
            BypassCheck.Verdict.NEITHER -> R.string.bypass_check_neither
            BypassCheck.Verdict.UNKNOWN -> R.string.bypass_check_unknown
        }
        val why = result?.why?.takeIf { it.isNotBlank() }?.let { "\n${getString(R.string.bypass_check_reason)}: $it" }.orEmpty()
        val b = AlertDialog.Builder(this).setTitle(host).setMessage(getString(verdict) + why)
            .setNegativeButton(android.R.string.ok, null)
        val bypass = prefs.getStringSet("bypass_domains", emptySet()).orEmpty()
        if (result?.verdict == BypassCheck.Verdict.DIRECT) {
            if (BypassAdvisor.covered(host, bypass)) b.setMessage(getString(verdict) + why + "\n" + getString(R.string.bypass_check_already))
            else b.setPositiveButton(R.string.bypass_check_add, DialogClickListener(2, {
                BypassAdvisor.add(prefs, listOf(host))
                svc?.reconnectIfActive()
            }))
        }
        b.show()
    }

    private fun showBypassOffer(offer: BypassCountry.Offer) {
        AlertDialog.Builder(this).setTitle(R.string.bypass_offer_channel)
            .setMessage(BypassCountry.describe(offer) { id, args -> getString(id, *args) })
            .setPositiveButton(if (offer is BypassCountry.Offer.TurnOff) R.string.bypass_offer_turn_off else R.string.bypass_offer_turn_on,
                OfferDialogClickListener(this, offer, 0))
            .setNegativeButton(R.string.bypass_offer_not_now, OfferDialogClickListener(this, offer, 1)).show()
    }

    fun offerPay() {
        AlertDialog.Builder(this).setTitle(R.string.main_entitlement_expired_title)
            .setMessage(R.string.main_entitlement_expired_message).setNegativeButton(R.string.main_cancel, null)
            .setPositiveButton(R.string.main_pay, MainDialogClickListener(this, 5)).show()
    }

    /** Drops the session so LoginActivity does not route straight back, then opens it. */
    fun logout() {
        svc?.disconnect()
        prefs.edit().remove("key_session").apply()
        listOf("active_token", "active_key", "active_device_key").forEach { SecurePrefs.remove(this, it) }
        AppShortcuts.refresh(this, false, currentHasSession(), currentCanShare())
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    fun renderUpdateBanner(offer: UpdateStatus.Offer?) {
        binding.updateBanner.visibility = if (offer == null) View.GONE else View.VISIBLE
        if (offer == null) return
        val (bg, fg, title) = when (offer.urgency) {
            UpdateStatus.Urgency.INFO -> Triple(R.color.update_info_bg, R.color.update_info_fg, R.string.update_banner_info)
            UpdateStatus.Urgency.WARN -> Triple(R.color.update_warn_bg, R.color.update_warn_fg, R.string.update_banner_warn)
            UpdateStatus.Urgency.CRITICAL -> Triple(R.color.update_critical_bg, R.color.update_critical_fg, R.string.update_banner_critical)
        }
        binding.updateBanner.background.mutate().setTint(ContextCompat.getColor(this, bg))
        binding.updateBannerTitle.setText(title)
        binding.updateBannerTitle.setTextColor(ContextCompat.getColor(this, fg))
        binding.updateBannerAction.setTextColor(ContextCompat.getColor(this, fg))
        binding.updateBannerAction.text = when (offer.phase) {
            UpdateStatus.Phase.AVAILABLE -> getString(R.string.update_banner_tap_download)
            UpdateStatus.Phase.DOWNLOADING -> if (offer.progress == -1) getString(R.string.update_banner_downloading_unknown)
                else getString(R.string.update_banner_downloading, offer.progress)
            UpdateStatus.Phase.READY -> getString(R.string.update_banner_tap_install)
            UpdateStatus.Phase.FAILED -> getString(R.string.update_banner_failed)
        }
    }

    companion object {
        const val ACTION_CONNECT = "ip.alexe.phantomtunnel.CONNECT"

        const val ACTION_SHARE = "ip.alexe.phantomtunnel.SHARE"

        @JvmStatic
        fun onAccountMenuClick(activity: MainActivity, view: View) = activity.showSheet(activity.accountSheet())

        @JvmStatic
        fun onUpdateBannerClick(activity: MainActivity, view: View) {
            when (UpdateStatus.offer.value?.phase) {
                UpdateStatus.Phase.AVAILABLE, UpdateStatus.Phase.FAILED -> UpdateManager.downloadNow(activity)
                UpdateStatus.Phase.READY -> UpdateManager.installReady(activity)
                else -> Unit
            }
        }

        @JvmStatic
        fun onInstallOtherClicked(activity: MainActivity, d: DialogInterface, which: Int) =
            activity.copy(activity.prefs.getString("update_base_url", "").orEmpty(), R.string.main_install_other_copied)

        @JvmStatic
        fun onBypassAdviceChoice(activity: MainActivity, d: DialogInterface, which: Int) {
            BypassAdvisor.agree(activity.prefs)
            activity.adviseNow()
        }

        @JvmStatic
        fun onBypassAdvicePick(tips: List<*>, activity: MainActivity, checked: BooleanArray, d: DialogInterface, which: Int) {
            BypassAdvisor.add(activity.prefs, tips.filterIndexed { i, _ -> checked[i] }.map { (it as BypassAdvisor.Tip).domain })
            Toast.makeText(activity, R.string.bypass_advice_added, Toast.LENGTH_SHORT).show()
            activity.svc?.reconnectIfActive()
        }

        @JvmStatic
        fun onBypassContentsClick(activity: MainActivity, d: DialogInterface, which: Int) =
            activity.startActivity(Intent(activity, SettingsActivity::class.java))

        @JvmStatic
        fun confirmDeleteAccount(activity: MainActivity, d: DialogInterface, which: Int) {
            activity.lifecycleScope.launch {
                try {
                    activity.deleteAccountRequest(SecurePrefs.getString(activity, "active_token"))
                    activity.logout()
                } catch (e: Exception) {
                    Toast.makeText(activity, R.string.legal_delete_failed, Toast.LENGTH_LONG).show()
                }
            }
        }

        @JvmStatic
        fun confirmOfferPay(activity: MainActivity, d: DialogInterface, which: Int) =
            activity.startActivity(Intent(activity, PayActivity::class.java))

        @JvmStatic
        fun onBypassOfferClick(activity: MainActivity, offer: BypassCountry.Offer, d: DialogInterface, which: Int) {
            BypassCountry.accept(activity.prefs, offer)
            activity.svc?.reconnectIfActive()
        }

        @JvmStatic
        fun onBypassOfferDismiss(activity: MainActivity, offer: BypassCountry.Offer, d: DialogInterface, which: Int) =
            BypassCountry.dismiss(activity.prefs, offer.country)

        @JvmStatic
        fun onRecoveryCodesClick(main: MainActivity?, base: String?, totp: EditText?, password: EditText?, d: DialogInterface?, which: Int) {
            val a = main ?: return
            a.lifecycleScope.launch {
                try {
                    val body = JSONObject().put("password", password?.text.toString()).put("totpCode", totp?.text.toString().trim())
                    val codes = Http.postJson("$base/auth/v2/account/recovery-codes", body, emptyMap(), Dist.tlsSkip(a.prefs)).getJSONArray("codes")
                    AlertDialog.Builder(a).setTitle(R.string.main_recovery_codes)
                        .setMessage((0 until codes.length()).joinToString("\n") { codes.getString(it) })
                        .setPositiveButton(R.string.recovery_keep, null).show()
                } catch (e: Exception) {
                    Toast.makeText(a, R.string.recovery_failed, Toast.LENGTH_LONG).show()
                }
            }
        }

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
