/*
 * Runs the app's VPN. connect starts a TunnelSession from a TunnelConfig, establishes the TUN with
 * routes, DNS and excluded apps, and hands its descriptor to the session's relay. Screens bind
 * through LocalBinder and observe the StateFlow fields, which the stats poller refreshes every 2
 * seconds. A session that ends on its own goes to handleSessionEnd, and scheduleReconnect retries
 * with growing delays. stopSession ends a session and, when the kill switch is on and the stop is
 * not final, holds traffic in a bare TUN. disconnect ends everything and stops the service.
 */
package ip.alexe.phantomtunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ip.alexe.phantomtunnel.mobile.BypassListener
import ip.alexe.phantomtunnel.mobile.Config
import ip.alexe.phantomtunnel.mobile.PacketHandler
import ip.alexe.phantomtunnel.mobile.TunnelSession
import ip.alexe.phantomtunnel.tunnel.TunnelConfig
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The VPN: one TunnelSession of the native library relaying the TUN, with reconnects and live stats. */
class VpnTunnelService : VpnService() {

    /**
     * Handed to in-process clients from onBind so they can call the service directly.
     */
    inner class LocalBinder : Binder() {
        fun service(): VpnTunnelService = this@VpnTunnelService
    }

    /**
     * Thrown when VPN consent is missing or establish gives no interface. startSession passes it
     * to handleStartFailure like any other failure.
     */
    class VpnNotPrepared(msg: String) : Exception(msg)

    companion object {
        const val ACTION_AUTO_CONNECT = "ip.alexe.phantomtunnel.VPN_AUTO_CONNECT"
        private const val TAG = "VpnTunnelService"
        private const val FG_ID = 1
        internal const val CONSENT_ID = 3
        private const val CHANNEL = "vpn_status"

        /**
         * Uses binary units: 1536 gives "1.5 KB" and 1572864 gives "1.5 MB". Locale.US keeps the
         * decimal separator a dot.
         */
        fun formatBytes(bytes: Long): String = when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
            bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
            else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
        }
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child from cancelling the others. onDestroy cancels the whole
     * scope.
     */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each underscored flow is the writable side, and the plain-named one beside it is the
     * read-only view screens observe.
     */
    internal val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    internal val _connecting = MutableStateFlow(false)
    val connecting: StateFlow<Boolean> = _connecting
    internal val _vpnCidr = MutableStateFlow("")
    val vpnCidr: StateFlow<String> = _vpnCidr
    internal val _gateway = MutableStateFlow("")
    val gateway: StateFlow<String> = _gateway
    internal val _overlayAddrs = MutableStateFlow<Map<String, String>>(emptyMap())
    val overlayAddrs: StateFlow<Map<String, String>> = _overlayAddrs
    internal val _exitIp = MutableStateFlow("")
    val exitIp: StateFlow<String> = _exitIp
    internal val _sessionHealth = MutableStateFlow<SessionSnapshot?>(null)
    val sessionHealth: StateFlow<SessionSnapshot?> = _sessionHealth
    internal val _usageSites = MutableStateFlow<List<UsageRow>>(emptyList())
    val usageSites: StateFlow<List<UsageRow>> = _usageSites
    internal val _directSites = MutableStateFlow<Map<String, Long>>(emptyMap())
    val directSites: StateFlow<Map<String, Long>> = _directSites
    internal val _peers = MutableStateFlow("[]")
    val peers: StateFlow<String> = _peers
    internal val _bandwidth = MutableStateFlow(BandwidthHistory())
    val bandwidth: StateFlow<BandwidthHistory> = _bandwidth
    internal val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log
    internal val _entitlementExpired = MutableStateFlow(false)
    val entitlementExpired: StateFlow<Boolean> = _entitlementExpired
    internal val _authRejected = MutableStateFlow(false)
    val authRejected: StateFlow<Boolean> = _authRejected
    internal val _screenOn = MutableStateFlow(true)
    val screenOn: StateFlow<Boolean> = _screenOn
    var lastAuthRejection: String? = null

    @Volatile internal var lastConfig: TunnelConfig? = null
    @Volatile internal var intentionalDisconnect = false
    /**
     * Until this elapsed-realtime moment, scheduleReconnect waits only 1 second.
     */
    internal var restartUntilMs = 0L
    internal var establishRefusals = 0
    /**
     * reconnectAttempt drives the back-off in scheduleReconnect. reconnects, which connect resets,
     * is the count shown in the session snapshot.
     */
    internal var reconnectAttempt = 0
    internal var connectedAtElapsed = 0L
    internal val usageMonitor = UsageMonitor(this)
    /**
     * Closed and emptied on every stopSession. The concurrent queue allows adding from any thread.
     */
    internal val heldSockets: MutableCollection<Socket> = ConcurrentLinkedQueue()

    /**
     * Cleared before a session is stopped, so that session's onDisconnected sees a different value
     * and stays silent.
     */
    @Volatile private var session: TunnelSession? = null
    private var upstream: Network? = null
    /**
     * A TUN with no relay behind it, kept between sessions when the kill switch is on. It is
     * closed once the next TUN is up or on a final stop.
     */
    private var killHold: ParcelFileDescriptor? = null
    private var reconnects = 0
    private var startJob: Job? = null
    private var reconnectJob: Job? = null
    private var statsJob: Job? = null
    private var bypassJob: Job? = null

    private val prefs get() = getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)

    /**
     * Keeps screenOn in step with the screen-on and screen-off broadcasts.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            _screenOn.value = intent.action == Intent.ACTION_SCREEN_ON
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The broadcasts report only changes, so the starting value comes from isInteractive. A
        // missing PowerManager counts as on.
        _screenOn.value = getSystemService(PowerManager::class.java)?.isInteractive ?: true
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
    }

    /**
     * The system binds with VpnService.SERVICE_INTERFACE and must reach VpnService's own binder.
     * Any other bind gets LocalBinder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_AUTO_CONNECT) {
            // Started with startForegroundService: foreground first, on every path.
            promoteForeground(false)
            val config = SavedConnection.config(this)
            when {
                // With no saved connection, the notification is removed and the service stops.
                // Without consent, stopForConsent posts the tap-to-connect notice. Otherwise the
                // saved config connects.
                config == null -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
                !claimVpn() -> stopForConsent()
                else -> connect(config)
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /**
     * The system took the VPN away, so this ends the same way as a user disconnect.
     */
    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        // A final stop, so no kill-switch hold is kept while the service goes away.
        stopSession(true)
        serviceScope.cancel()
        unregisterReceiver(screenReceiver)
        UdpCompatibility.update(this, null)
        super.onDestroy()
    }

    /**
     * May be called while a session runs. Pending start and reconnect jobs are cancelled, and the
     * new job first stops the old session and then starts one for config.
     */
    fun connect(config: TunnelConfig) {
        intentionalDisconnect = false
        lastConfig = config
        reconnects = 0
        _connecting.value = true
        // Starting the service keeps it alive after clients unbind. promoteForeground then meets
        // the foreground requirement that startForegroundService sets.
        ContextCompat.startForegroundService(this, Intent(this, VpnTunnelService::class.java))
        promoteForeground(false)
        reconnectJob?.cancel()
        startJob?.cancel()
        startJob = serviceScope.launch {
            // stopSession(true) runs inside the job, so it comes after the cancellations and
            // before the new start.
            stopSession(true)
            startSession(config)
        }
    }

    /** Restarts a live or pending session with the saved settings (new lists, hotspot share). */
    fun reconnectIfActive() {
        // Does nothing when the service is neither connected nor connecting, or when no config is
        // saved.
        if (!_connected.value && !_connecting.value) return
        SavedConnection.config(this)?.let { connect(it) }
    }

    fun disconnect() {
        intentionalDisconnect = true
        lastConfig = null
        reconnectJob?.cancel()
        startJob?.cancel()
        stopSession(true)
        _connected.value = false
        _connecting.value = false
        refreshUdpCompatibility()
        stopForeground(STOP_FOREGROUND_REMOVE)
        val ctx = applicationContext
        // Uses a separate scope so disabling the hotspot bridge is not cancelled when onDestroy
        // cancels serviceScope after stopSelf.
        CoroutineScope(Dispatchers.IO).launch { HotspotBridge.disable(ctx) }
        stopSelf()
    }

    fun consumeAuthRejected() { _authRejected.value = false }

    fun consumeEntitlementExpired() { _entitlementExpired.value = false }

    /**
     * Steps run in order: build the config, native connect, build the TUN, start the relay, then
     * start stats and the bypass refresh. mark is called after each step. Any failure except
     * cancellation goes to handleStartFailure.
     */
    internal suspend fun startSession(config: TunnelConfig) {
        val mark = ConnectTimingMark(SystemClock.elapsedRealtime())
        try {
            if (!claimVpn()) throw VpnNotPrepared("VPN permission not granted")
            val cm = getSystemService(ConnectivityManager::class.java)
            // The active network is used as upstream only when it is not itself a VPN, so the
            // tunnel is not carried over a VPN.
            val up = cm.activeNetwork?.takeUnless {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            upstream = up
            // Takes the DNS servers of the upstream link, joined with commas for setSystemDNS.
            // With no upstream the list is empty.
            val dns = up?.let { cm.getLinkProperties(it)?.dnsServers }.orEmpty().mapNotNull { it.hostAddress }
            // Empty unless the saved IPs were resolved for exactly this domain list.
            val knownIps = bypassKnownIPs(config.bypassDomains)
            val share = HotspotShare.settings(this)
            val cfg = Config().apply {
                setServer(config.server)
                setKey(config.keyHex)
                setToken(config.token)
                setIdentityKey(DeviceIdentity.keyHex(this@VpnTunnelService))
                setKeyFirst(config.keyFirst)
                setDeviceKey(config.deviceKeyHex)
                setAuthURL(config.authURL)
                setNetworkID(config.networkId)
                setExtraNetworkIDs(config.extraNetworkIds)
                setCoordURL(prefs.getString("coord_url", "").orEmpty())
                setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}".trim())
                setAppVersion("1.0.838")
                setTransport(config.transport)
                setWSPath(config.wsPath)
                setObfs(config.obfs)
                setTLS(config.tls)
                setTLSSkipVerify(config.tlsSkipVerify)
                setRealityPublicKey(config.realityPublicKey)
                setRealityShortID(config.realityShortID)
                setRealityServerName(config.realityServerName)
                setRealityFingerprint(config.realityFingerprint)
                setBlockTrackers(config.blockTrackers)
                setPowerSave(config.powerSave)
                setSystemDNS(dns.joinToString(","))
                // With no hotspot share, port 0 and empty credentials are sent.
                setHotspotProxyPort(share?.port?.toLong() ?: 0L)
                setHotspotProxyUser(share?.user.orEmpty())
                setHotspotProxyPass(share?.pass.orEmpty())
                setBypassDomains(config.bypassDomains.joinToString(","))
                setBypassKnownIPs(knownIps.joinToString(","))
            }
            mark("config")
            val renewed = Ref.ObjectRef<String?>()
            var s: TunnelSession? = null
            val packets = object : PacketHandler {
                override fun writePacket(pkt: ByteArray) {}
                override fun onDisconnected() {
                    // Returns if the callback arrives before s is assigned below.
                    val ended = s ?: return
                    // A session we stopped ourselves is not reported.
                    if (session === ended) serviceScope.launch { handleSessionEnd(ended.endReason(), config) }
                }
            }
            s = TunnelSession(cfg, packets, ControlSocketProtector(this, up), UpstreamSocketDialer(up, this), RenewListener(renewed, this))
            // Stored before connect so that stopSession can end the session even during connect,
            // and so that onDisconnected recognises it.
            session = s
            // Each learned bypass host is saved in a coroutine on serviceScope.
            s.setBypassListener(BypassListener { host -> serviceScope.launch { saveBypassLearned(host) } })
            // The reply carries the address, MTU, DNS and gateway used below.
            val a = s.connect()
            mark("connect")
            val cidr = a.address
            val builder = Builder().setSession(getString(R.string.app_name))
                .setMtu(a.getMTU().toInt().takeIf { it > 0 } ?: 1400)
                .addAddress(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
            if (a.getDNS().isNotBlank()) builder.addDnsServer(a.getDNS())
            // A failed resolution leaves serverIp null, so only the known bypass IPs are passed to
            // RouteHoles.
            val serverIp = runCatching { resolve(parseHostPort(config.server).first) }.getOrNull()
            val holes = RouteHoles.ipv4Excluding(knownIps + listOfNotNull(serverIp))
            if (holes.isEmpty()) builder.addRoute("0.0.0.0", 0) else holes.forEach { builder.addRoute(it.first, it.second) }
            // addDisallowedApplication throws for a package that is not installed. runCatching
            // skips such entries so the connection goes on.
            config.excludedApps.forEach { pkg -> runCatching { builder.addDisallowedApplication(pkg) } }
            // Declaring the upstream as the underlying network lets the system judge metering and
            // connectivity from it.
            up?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
            // establish returns null when consent is gone.
            val tun = builder.establish() ?: throw VpnNotPrepared("VPN interface not established")
            // The hold is closed only after the new TUN exists, so with the kill switch on there
            // is no gap between the two.
            killHold?.close()
            killHold = null
            // detachFd hands the descriptor's ownership to the session, and tun no longer owns it.
            s.startRelayFd(tun.detachFd())
            mark("relay")
            markConnected(cidr, a)
            startStatsPoller(s, config)
            bypassJob = serviceScope.launch {
                refreshBypassDomains(this, knownIps, config)
            }
            HotspotBridge.applyIfEnabled(this, a.gateway.orEmpty())
        } catch (e: Exception) {
            // Cancellation from a newer connect or a disconnect is rethrown instead of being
            // reported as a start failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleStartFailure(e)
        }
    }

    /** Ends the session. [final] false = a reconnect follows: with the kill switch a TUN without a relay holds traffic. */
    internal fun stopSession(final: Boolean) {
        // session is cleared before the blocking disconnect, so the session's onDisconnected sees
        // a mismatch and does not report the end. Usage is saved only when a session existed.
        session?.let { s ->
            session = null
            runBlocking { disconnectSession(s) }
            saveUsageHistory()
        }
        stopStatsPoller()
        bypassJob?.cancel()
        heldSockets.forEach { runCatching { it.close() } }
        heldSockets.clear()
        killHold?.close()
        killHold = null
        val cidr = _vpnCidr.value
        // Only a non-final stop with the kill switch on and a known address builds the hold: a TUN
        // with that address and a default route, but no relay. If establish fails, the hold stays
        // null.
        if (!final && lastConfig?.killSwitch == true && cidr.isNotBlank()) killHold = runCatching {
            Builder().setSession(getString(R.string.app_name))
                .addAddress(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
                .addRoute("0.0.0.0", 0).establish()
        }.getOrNull()
    }

    /**
     * Reads counters every 2 seconds until cancelled. The first readings are taken before the
     * loop, so the first rate covers only this interval.
     */
    private fun startStatsPoller(s: TunnelSession, config: TunnelConfig) {
        statsJob?.cancel()
        statsJob = serviceScope.launch {
            var lastIn = readBytesIn(s)
            var lastOut = readBytesOut(s)
            var lastAt = SystemClock.elapsedRealtime()
            while (isActive) {
                delay(2000)
                if (config.powerSave) awaitScreenOn()
                try {
                    _usageSites.value = ingestStats(readUsageJson(s)).second
                    val direct = JSONObject(readDirectJson(s))
                    _directSites.value = direct.keys().asSequence().associateWith { direct.optLong(it) }
                    _peers.value = readPeersJson(s)
                    val bytesIn = readBytesIn(s)
                    val bytesOut = readBytesOut(s)
                    val now = SystemClock.elapsedRealtime()
                    // Rates are byte deltas over elapsed seconds, floored at 0.001 s so a zero
                    // interval cannot divide by zero. For example, 4,000,000 new bytes over 2 s
                    // adds 2,000,000 bytes per second.
                    val secs = ((now - lastAt) / 1000f).coerceAtLeast(0.001f)
                    _bandwidth.value = _bandwidth.value.add((bytesIn - lastIn) / secs, (bytesOut - lastOut) / secs)
                    lastIn = bytesIn; lastOut = bytesOut; lastAt = now
                    _sessionHealth.value = SessionSnapshot(connectedAtElapsed, readRttMs(s), reconnects)
                } catch (e: Exception) {
                    // A failed read is logged and the loop keeps polling.
                    Log.w(TAG, "stats: ${e.message}")
                }
            }
        }
    }

    /**
     * Health is cleared together with the poller, so screens show no stale RTT.
     */
    internal fun stopStatsPoller() {
        statsJob?.cancel()
        statsJob = null
        _sessionHealth.value = null
    }

    /** Moves the session's usage into the history and starts the monitor afresh. */
    private fun saveUsageHistory() {
        // Loads the history, pushes this session's usage stamped with the current time, and saves
        // it. The monitor is then reset so the next session starts from zero.
        val (apps, sites) = usageMonitor.snapshot()
        val p = prefs
        val sessions = UsageHistory.decode(p.getString(UsageHistory.PREF_KEY, "").orEmpty())
        p.edit().putString(UsageHistory.PREF_KEY,
            UsageHistory.encode(UsageHistory.push(sessions, UsageSession(System.currentTimeMillis(), apps, sites)))).apply()
        usageMonitor.reset()
    }

    internal fun scheduleReconnect(config: TunnelConfig) {
        // Inside the restart window the delay is 1 s. Otherwise it doubles from 2 s per attempt:
        // 2, 4, 8, 16, 32 s, then 60 s, since 2000 shl 5 = 64000 is capped and the shift stops
        // growing at 5.
        val delayMs = if (SystemClock.elapsedRealtime() < restartUntilMs) 1_000L
            else minOf(60_000L, 2_000L shl minOf(reconnectAttempt, 5))
        reconnectAttempt++
        reconnects++
        _connecting.value = true
        // A new reconnect replaces any pending one, so only one wait runs at a time.
        reconnectJob?.cancel()
        reconnectJob = serviceScope.launch {
            if (config.powerSave) awaitScreenOn()
            scheduleReconnectDelay(delayMs, config)
        }
    }

    /**
     * VpnService.prepare returns null once the user has granted VPN consent.
     */
    internal fun claimVpn(): Boolean = prepare(this) == null

    /** Stops and posts "VPN off – tap to connect" until the user gives VPN consent again. */
    internal fun stopForConsent() {
        // disconnect runs first, so the session and the foreground notification are gone before
        // the notice is posted. The notice opens MainActivity with ACTION_CONNECT and clears
        // itself on tap.
        disconnect()
        getSystemService(NotificationManager::class.java).notify(CONSENT_ID,
            NotificationCompat.Builder(this, channel()).setSmallIcon(R.drawable.ic_vpn_status)
                .setContentTitle(getString(R.string.vpn_notif_off_title))
                .setContentText(getString(R.string.vpn_notif_tap_to_connect))
                .setContentIntent(PendingIntent.getActivity(this, 1,
                    Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_CONNECT),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true).build())
    }

    /**
     * Uses FG_ID, so updateNotif later replaces this same notification.
     */
    internal fun promoteForeground(connected: Boolean) {
        startForeground(FG_ID, notification(connected))
    }

    internal fun updateNotif(connected: Boolean) {
        getSystemService(NotificationManager::class.java).notify(FG_ID, notification(connected))
    }

    private fun notification(connected: Boolean): Notification =
        NotificationCompat.Builder(this, channel()).setSmallIcon(R.drawable.ic_vpn_status)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (connected) R.string.vpn_notif_active else R.string.vpn_notif_connecting))
            .setOngoing(true).setContentIntent(openApp()).build()

    /**
     * Creating a channel that already exists does not add a second one, so this runs before each
     * notification.
     */
    private fun channel(): String {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW))
        return CHANNEL
    }

    /**
     * Returns null when the package has no launch intent, and the notification then opens nothing
     * on tap.
     */
    private fun openApp(): PendingIntent? = packageManager.getLaunchIntentForPackage(packageName)?.let {
        PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun refreshUdpCompatibility() {
        // Passes the address only while connected with a known address, and null otherwise.
        UdpCompatibility.update(this, _vpnCidr.value.takeIf { _connected.value && it.isNotBlank() })
    }

    fun appendLog(line: String) {
        Log.i(TAG, line)
        // Keeps the newest 500 lines in memory, while LogFile.append gets every line.
        _log.update { (it + line).takeLast(500) }
        LogFile.append(this, line)
    }

    fun hotspotShareState(): HotspotShare.State {
        // With no session, it reports not running, zero connections and no error.
        val s = session ?: return HotspotShare.State(false, 0, "")
        return HotspotShare.State(s.hotspotProxyRunning(), s.hotspotProxyConns().toInt(), s.hotspotProxyError())
    }

    /** Blocking: the session's direct-vs-VPN verdicts for [hosts] as JSON. */
    fun checkSites(hosts: List<String>): String {
        // Throws when there is no session.
        val s = session ?: throw IllegalStateException("VPN not connected")
        return s.checkSitesJSON(JSONArray(hosts).toString())
    }

    suspend fun suspectSites(bypass: Set<String>): List<String> {
        val s = session ?: return emptyList()
        return BypassCheck.suspects(UsageParser.parse(readUsageJson(s)).sites, bypass)
    }

    fun parseHostPort(addr: String): Pair<String, Int> {
        // Splits at the last colon so bracketed IPv6 works: "[::1]:443" gives host ::1 and port
        // 443. No colon, or a colon at index 0, fails require. A non-numeric port throws
        // NumberFormatException.
        val i = addr.lastIndexOf(':')
        require(i > 0) { "bad address $addr" }
        return addr.substring(0, i).removePrefix("[").removeSuffix("]") to addr.substring(i + 1).toInt()
    }

    internal fun pinControlSocket(fd: Int, log: Boolean, up: Network?): Boolean {
        // protect keeps the socket out of the VPN, and its result is what is returned. Binding to
        // up is extra, and a bind failure is only logged when log is true. fromFd duplicates the
        // descriptor, so closing it through use leaves fd open.
        val ok = protect(fd)
        if (up != null) runCatching {
            ParcelFileDescriptor.fromFd(fd).use { up.bindSocket(it.fileDescriptor) }
        }.onFailure { if (log) appendLog("bind control socket fd=$fd: ${it.message}") }
        return ok
    }

    /** Other server for "migrate": the discovered list first, then the cached bootstrap manifest. */
    internal fun otherServer(server: String, transport: String): String? {
        val discovered = prefs.getString("discovered_servers", "").orEmpty().split(',').map { it.trim() }
        // Blank entries, including the one an empty pref splits into, are skipped, and so is the
        // current server. Discovered servers come before cached ones.
        return (discovered + Bootstrap.cachedServers(this, transport)).firstOrNull { it.isNotBlank() && it != server }
    }

    /**
     * Returns the first IPv4 address, through the upstream network when set and the system
     * resolver otherwise. A failed lookup throws.
     */
    private fun resolve(host: String): String? =
        (upstream?.getAllByName(host) ?: InetAddress.getAllByName(host)).firstOrNull { it is Inet4Address }?.hostAddress

    /**
     * A domain that fails to resolve adds nothing, and only IPv4 addresses are kept.
     */
    internal fun resolveBypassDomains(domains: List<String>): Set<String> =
        domains.flatMap { d ->
            runCatching { (upstream?.getAllByName(d) ?: InetAddress.getAllByName(d)).toList() }.getOrDefault(emptyList())
        }.filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }.toSet()

    /** Known bypass IPs, kept for the domain list they were resolved for. */
    private fun bypassKnownIPs(domains: List<String>): Set<String> {
        val p = prefs
        // The cache key is the comma-joined list, so order matters: ["x","y"] and ["y","x"] do not
        // match.
        if (p.getString("bypass_known_for", "") != domains.joinToString(",")) return emptySet()
        return p.getStringSet("bypass_known_ips", emptySet()).orEmpty()
    }

    /**
     * New IPs merge with the old ones only for the same list. A changed list starts fresh, and the
     * stored key is updated to it.
     */
    internal fun rememberBypassIPs(domains: List<String>, ips: Set<String>): Set<String> {
        val merged = bypassKnownIPs(domains) + ips
        prefs.edit().putString("bypass_known_for", domains.joinToString(","))
            .putStringSet("bypass_known_ips", merged).apply()
        return merged
    }
}
