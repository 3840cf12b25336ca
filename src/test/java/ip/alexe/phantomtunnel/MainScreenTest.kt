package ip.alexe.phantomtunnel

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.system.OsConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.runtime.snapshots.Snapshot
import ip.alexe.phantomtunnel.lens.VpnVisualState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubhost.Backend
import stubhost.ConnectionOwners
import stubhost.HostRunner
import stubhost.VpnHost

/** The merged semantics nodes of every Compose root in every window (popups have their own), depth first,
 *  each with the root view of its window. */
private fun nodes(): List<Pair<SemanticsNode, View>> {
    val out = ArrayList<Pair<SemanticsNode, View>>()
    fun walk(n: SemanticsNode, v: View) { out += n to v.rootView; n.children.forEach { walk(it, v) } }
    fun find(v: View) {
        if (v is RootForTest) walk(v.semanticsOwner.rootSemanticsNode, v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
    }
    @Suppress("UNCHECKED_CAST")
    val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<View>
    // Windows of earlier tests' activities stay registered: only this test's application counts.
    roots.filter { it.context.applicationContext === app }.forEach(::find)
    return out
}

private fun SemanticsNode.words(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

private fun shows(text: String) = nodes().any { text in it.first.words() }

/** An IPv4 UDP packet of [size] bytes from [from] to the gateway's discard port, as an app writes it into the TUN. */
private fun udp(from: InetSocketAddress, size: Int) = ByteArray(size).also { p ->
    p[0] = 0x45; p[2] = (size shr 8).toByte(); p[3] = size.toByte(); p[8] = 64; p[9] = 17
    from.address.address.copyInto(p, 12)
    byteArrayOf(10, 77, 0, 1).copyInto(p, 16)
    p[20] = (from.port shr 8).toByte(); p[21] = from.port.toByte(); p[23] = 9
    p[24] = ((size - 20) shr 8).toByte(); p[25] = (size - 20).toByte()
}

/** Taps the clickable node that carries [text] as a finger does: down and up at the centre of its bounds
 *  on screen, which a node with no room does not have. */
private fun tap(text: String) {
    val (node, root) = nodes().last { text in it.first.words() && SemanticsActions.OnClick in it.first.config }
    val at = node.boundsInWindow
    assertTrue("$text has no room on screen: $at", at.width > 0 && at.height > 0 && at.bottom <= root.height)
    val t = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.center.x, at.center.y, 0))
    // Compose's snapshot observer runs on the first test's looper only; later tests send its notices.
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

// Compose keeps global state per sandbox that a later test in the same JVM trips over: the screen
// tests run as separate classes, and surefire gives each class its own JVM. The screen is a phone's.
@RunWith(HostRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class MainScreenBase {

    lateinit var svc: VpnTunnelService

    /** Like waitFor, in steps of about one frame: the lens and the menu popup animate without end. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    val opened = ArrayList<ActivityController<MainActivity>>()

    // Screens left open would keep animating (and answering) in the tests that follow.
    @After fun closeScreens() = opened.forEach { it.pause().stop().destroy() }

    // The lens animates without end: frames at a display's pace keep the looper's work finite.
    // Compose keeps one UI dispatcher per thread, tied to the Choreographer of the first test: each
    // test's screens get a fresh one, or they would never recompose.
    @Before fun framePace() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        (AndroidUiDispatcher::class.java.getMethod("access\$getCurrentThread\$cp").invoke(null) as ThreadLocal<*>).remove()
    }

    /** Signs in on the login screen and opens the main screen it starts, bound to the VPN service. */
    fun signedInMain(): MainActivity {
        useHttps(keyFirst = false)
        login(newAccount("main"))
        var started: Intent? = null
        waitFor("main screen") { started = shadowOf(app).nextStartedActivity; started != null }
        return open(started!!)
    }

    fun open(intent: Intent): MainActivity {
        svc = boundService()
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
            .also { opened += it }.get()
    }

    fun MainActivity.status() = binding.tvStatus.text.toString()

    fun seedHistory() {
        val now = System.currentTimeMillis()
        fun row(k: String, b: Long) = UsageRow(k, k, null, b, b, now)
        prefs.edit().putString(UsageHistory.PREF_KEY, UsageHistory.encode(listOf(
            UsageSession(now - 10L * 24 * 3600_000, listOf(row("old.app", 9)), listOf(row("old.example", 9))),
            UsageSession(now, listOf(row("new.app", 5)), listOf(row("new.example", 5))),
        ))).apply()
    }

    val statusText = mapOf(
        VpnVisualState.DISCONNECTED to R.string.main_status_disconnected,
        VpnVisualState.CONNECTING to R.string.main_connecting,
        VpnVisualState.CONNECTED to R.string.main_status_connected_vpn,
        VpnVisualState.RECONNECTING to R.string.main_reconnecting,
        VpnVisualState.ERROR to R.string.main_connection_trouble,
    )
}

class MainScreenTest : MainScreenBase() {
    @Test fun connectAndDisconnect() {
        val main = signedInMain()
        assertEquals(str(R.string.main_status_disconnected), main.status())
        ShadowVpnService.setPrepareResult(null)
        tap(str(R.string.main_connect))
        // First connect: the disclosure, accepted once its box is ticked.
        val disclosure = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        disclosure.findViewById<CheckBox>(R.id.cb_vpn_disclosure).performClick()
        disclosure.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        until("connected") { main.status() == str(R.string.main_status_connected_vpn) }
        until("disconnect label") { shows(str(R.string.main_disconnect)) }

        tap(str(R.string.main_disconnect))
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("disconnected") { main.status() == str(R.string.main_status_disconnected) }
        until("connect label") { shows(str(R.string.main_connect)) }
    }

    @Test fun tapToConnectOpensMainAndConnects() {
        signedInMain()
        VpnDisclosure.rememberAccepted(prefs)
        ShadowVpnService.setPrepareResult(null)
        // Unlocked (the lock in front of it: AccountMenuTest).
        val main = open(Intent(MainActivity.ACTION_CONNECT).putExtra("skip_biometric_once", true))
        until("connected") { main.status() == str(R.string.main_status_connected_vpn) }
        svc.disconnect()
    }

    @Test fun removedAccountIsSignedOut() {
        val email = newAccount("gone")
        login(email)
        // Reduce motion: the reconnecting lens draws no frame loop.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        VpnDisclosure.rememberAccepted(prefs)
        ShadowVpnService.setPrepareResult(null)
        val main = open(nextIntent().setAction(MainActivity.ACTION_CONNECT))
        until("connected") { main.status() == str(R.string.main_status_connected_vpn) }
        // The account is removed at the server; the phone's device stays there.
        synchronized(Backend.server()) { serverMap("accounts").remove(email) }
        until("signed out") { toast() == str(R.string.main_access_revoked) }
        assertEquals(LoginActivity::class.java.name, nextStarted())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun lensDrawsEveryState() {
        // With animations off (reduce motion) the lens draws each state without a frame loop.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val main = open(Intent())
        val drawn = VpnVisualState.entries.associateWith { state ->
            // The service's flows drive the screen, as a live tunnel would.
            svc._log.value = when (state) {
                VpnVisualState.RECONNECTING -> listOf("↺ retry")
                VpnVisualState.ERROR -> listOf("✗ failed")
                else -> emptyList()
            }
            svc._connecting.value = state == VpnVisualState.CONNECTING
            svc._connected.value = state == VpnVisualState.CONNECTED
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            assertEquals(str(statusText.getValue(state)), main.status())
            val root = main.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val v = main.binding.lens
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            val lens = IntArray(v.width * v.height)
            bmp.getPixels(lens, 0, v.width, at[0], at[1], v.width, v.height)
            assertTrue("$state draws", lens.distinct().size > 20)
            lens.toList()
        }
        assertNotEquals(drawn[VpnVisualState.DISCONNECTED], drawn[VpnVisualState.CONNECTED])
    }
}

class MainConsentTest : MainScreenBase() {
    @Test fun connectNeedsServerKeyAndConsent() {
        val main = open(Intent())
        tap(str(R.string.main_connect))
        assertEquals(str(R.string.main_server_key_required), toast())

        // A saved connection, as sign-in leaves it.
        prefs.edit().putString("server", stubhost.Backend.tunnelAddress()).apply()
        SecurePrefs.putString(app, "active_key", "00")
        val again = open(Intent().putExtra("skip_biometric_once", true))
        VpnDisclosure.rememberAccepted(prefs)
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tap(str(R.string.main_connect))
        val asked = shadowOf(again).nextStartedActivityForResult
        assertEquals("consent", asked.intent.action)
        shadowOf(again).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(str(R.string.main_vpn_permission_denied), toast())
    }
}

class MainUsageTabsTest : MainScreenBase() {
    @Test fun usageTabsAndPeriods() {
        seedHistory()
        open(Intent())
        assertTrue(shows(str(R.string.main_usage_empty_apps)))
        tap(str(R.string.main_usage_period_all))
        until("all apps") { shows("new.app") && shows("old.app") }
        tap(str(R.string.main_usage_period_week))
        until("week") { shows("new.app") && !shows("old.app") }
        tap(str(R.string.main_usage_sites))
        until("sites") { shows("new.example") && !shows("new.app") }
        tap(str(R.string.main_usage_period_today))
        until("today") { shows("new.example") && !shows("old.example") }
    }
}

class MainUsageCopyTest : MainScreenBase() {
    // The card's "⋯" menu is a Compose Popup, whose location poll never lets Robolectric's looper
    // settle: the test runs the callbacks its Copy and Clear items run.
    @Test fun copyAndClearUsage() {
        seedHistory()
        val main = open(Intent())
        connectFresh(svc)
        // Two installed apps each send a packet through the TUN from a socket the host knows they own.
        val me = svc.vpnCidr.value.substringBefore('/')
        for ((label, uid, size) in listOf(Triple("Bank", 10101, 300), Triple("Maps", 10102, 500))) {
            val pkg = "org.example.${label.lowercase()}"
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = label }
            })
            val socket = InetSocketAddress(me, 30000 + uid)
            ConnectionOwners.own(uid, OsConstants.IPPROTO_UDP, socket)
            VpnHost.tun.getOutputStream().write(udp(socket, size))
            until(label) { shows(label) && shows(VpnTunnelService.formatBytes(size.toLong())) }
        }
        tap(str(R.string.main_usage_period_all))
        until("rows") { shows("new.app") && shows("Bank") && shows("Maps") }
        CopyUsageListAction(main)()
        assertEquals(str(R.string.main_usage_copied), toast())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, listOf("new.app", "old.app", "Bank\t300 B", "Maps\t500 B").all { it in clip })

        ClearUsageHistoryAction(main)()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(str(R.string.main_usage_cleared), toast())
        until("empty") { shows(str(R.string.main_usage_empty_apps)) }
        assertEquals("", prefs.getString(UsageHistory.PREF_KEY, ""))
        svc.disconnect()
    }
}
