/*
 * Robolectric tests for the settings-area screens: settings switches, split tunnelling, language
 * and veil pickers, log, hotspot share and hotspot route. The top-level helpers boundService,
 * connectFresh and idleUntil are shared with other tests. The @Before step registers a bound
 * VpnTunnelService, installs NoRoot and stores a server and key, so every screen opens against the
 * same service with root refused. Results are read back from SharedPreferences,
 * SavedConnection.config, VpnHost, the clipboard and toasts. The @After step clears the app locale
 * so one test's language choice does not leak into the next.
 */
package ip.alexe.phantomtunnel

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import ip.alexe.phantomtunnel.hotspotroute.HotspotRouteActivity
import ip.alexe.phantomtunnel.veil.VeilSettings
import ip.alexe.phantomtunnel.veil.VeilStyles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubhost.Backend
import stubhost.VpnHost
import stubhost.HostRunner
import stubhost.NoRoot

/** The VPN service, built and handed to the screens that bind it, as the host hands it over. */
fun boundService(): VpnTunnelService = Robolectric.buildService(VpnTunnelService::class.java).create().get().also {
    // Registers the service's binder with the shadow application, so any screen calling
    // bindService for VpnTunnelService gets this very instance.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnTunnelService::class.java), it.onBind(Intent()))
}

/** Signs a fresh account in and connects [svc]; returns the account's email. */
fun connectFresh(svc: VpnTunnelService): String {
    // A null prepare result means VPN consent counts as already given, so connect goes ahead
    // without a consent screen.
    ShadowVpnService.setPrepareResult(null)
    // nanoTime keeps each email unique, so repeated calls never clash on the stub server.
    val email = "s${System.nanoTime()}@test.example"
    val a = Backend.server().addAccount(email, "secret1", null, false)
    // commit writes synchronously, so SavedConnection.config below already sees the stub tunnel
    // address.
    prefs.edit().putString("server", Backend.tunnelAddress()).commit()
    SecurePrefs.putString(app, "active_key", a.getString("key"))
    SecurePrefs.putString(app, "active_token", Backend.server().issueToken(email))
    svc.connect(SavedConnection.config(app)!!)
    // connect finishes in the background; this waits for the service's connected value to turn
    // true.
    idleUntil { svc.connected.value }
    return email
}

/**
 * Polls up to 400 times, running pending main-looper work and then sleeping 25 ms, which is about
 * 10 s of waiting; if the condition never holds it throws AssertionError.
 */
fun idleUntil(cond: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met")
}

@RunWith(HostRunner::class)
class SettingsTest {
    /**
     * Both getters read the current application on each access, so they follow the application of
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)

    private lateinit var svc: VpnTunnelService

    @Before fun host() {
        svc = boundService()
        NoRoot.install()
        // A stored server and key let SavedConnection.config build a connection in tests that
        // never sign in.
        prefs.edit().putString("server", "127.0.0.1:9").commit()
        SecurePrefs.putString(app, "active_key", "00".repeat(32))
    }

    @After fun systemLanguage() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test fun switchesReachTheirReadersAndUdpCompatibilityShowsTheRootDenial() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun tap(id: Int) = settings.findViewById<CompoundButton>(id).performClick()
        // Each box is tapped once from its default; the expected values show kill switch and power
        // save start off, while tracker blocking and key-first start on.
        listOf(R.id.cb_start_on_boot, R.id.cb_kill_switch, R.id.cb_block_trackers, R.id.cb_power_save, R.id.cb_key_first).forEach(::tap)
        val c = SavedConnection.config(app)!!
        assertEquals(listOf(true, false, true, false), listOf(c.killSwitch, c.blockTrackers, c.powerSave, c.keyFirst))
        assertTrue(prefs.getBoolean("start_on_boot", false))

        // NoRoot refuses root, so enabling UDP compatibility must end in the denial toast, an
        // unchecked box and the preference stored as false.
        tap(R.id.cb_udp_compat)
        idleUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.udp_compat_root_denied) }
        assertFalse(settings.findViewById<CompoundButton>(R.id.cb_udp_compat).isChecked)
        assertFalse(prefs.getBoolean(UdpCompatibility.KEY, true))
    }

    @Test fun bypassAppsListsSearchesAndExcludesApps() {
        // Installs two labelled packages so the app list has known rows to search.
        for ((pkg, label) in listOf("org.example.bank" to "Bank", "org.example.maps" to "Maps")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btn_bypass_apps).performClick()
        // The bypass button only starts SplitTunnelActivity, so its intent is replayed into a
        // built activity.
        val intent = shadowOf(settings).nextStartedActivity
        val split = Robolectric.buildActivity(SplitTunnelActivity::class.java, intent).setup().get()
        val rows = split.findViewById<ViewGroup>(R.id.apps_container)
        // The app list loads off the main thread, and the progress view is hidden once it is done.
        idleUntil { split.findViewById<View>(R.id.progress).visibility == View.GONE }
        // "BAN" must match "Bank", so the search ignores case.
        split.findViewById<EditText>(R.id.input_search).setText("BAN")
        assertEquals(2, rows.childCount) // header and the bank row
        val row = rows.getChildAt(1) as ViewGroup
        assertEquals("Bank", (row.getChildAt(0) as TextView).text)
        (row.getChildAt(1) as CheckBox).performClick()
        assertEquals(setOf("org.example.bank"), prefs.getStringSet("excluded_apps", null))
        connectFresh(svc)
        // After connecting, the excluded package must reach the VPN builder as a disallowed app,
        // which VpnHost records.
        assertTrue("org.example.bank" in VpnHost.disallowed)
    }

    @Test fun languageAndVeilPickersApplyAndPersist() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Spinner position 1 corresponds to VeilStyles.ALL[0], one step off the list index.
        settings.findViewById<Spinner>(R.id.spinner_veil).setSelection(1)
        // The selection listener runs from a posted message, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VeilStyles.ALL[0], VeilSettings.style(app))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.tv_veil_hint).visibility)

        // With no app locale set, the language spinner sits at position 0.
        assertEquals(0, AppLanguage.spinnerIndex())
        settings.findViewById<Spinner>(R.id.spinner_language).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // A new screen must restore both spinner positions from what was persisted.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(2, again.findViewById<Spinner>(R.id.spinner_language).selectedItemPosition)
        assertEquals(1, again.findViewById<Spinner>(R.id.spinner_veil).selectedItemPosition)
    }

    @Test fun logShowsTheServiceLogCopiesAndSharesIt() {
        // FileProvider caches its roots per authority for the process: drop the ones of an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val log = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        // A line appended on the bound service must reach the open log screen.
        svc.appendLog("tunnel: hello")
        idleUntil { log.findViewById<TextView>(R.id.tv_log).text.contains("tunnel: hello") }
        log.findViewById<View>(R.id.btn_log_copy).performClick()
        assertTrue(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("tunnel: hello"))
        log.findViewById<View>(R.id.btn_log_share).performClick()
        // Sharing wraps an ACTION_SEND intent in a chooser, started after the file is written,
        // hence the poll.
        val chooser = idleUntilNotNull { shadowOf(log).nextStartedActivity }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is served by FileProvider under the package-name authority and must
        // contain the log text.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("tunnel: hello"))
    }

    @Test fun hotspotShareAndRouteWorkAndRouteShowsTheRootDenial() {
        val share = Robolectric.buildActivity(HotspotShareActivity::class.java).setup().get()
        share.findViewById<CompoundButton>(R.id.cb_hotspot_share).performClick()
        assertTrue(HotspotShare.enabled(app))
        val before = HotspotShare.current(app).pass
        share.findViewById<View>(R.id.btn_hotspot_share_new_pass).performClick()
        val creds = HotspotShare.current(app)
        // A new password must differ from the old one and be exactly 10 characters.
        assertTrue(creds.pass != before && creds.pass.length == 10)
        assertTrue(share.findViewById<TextView>(R.id.tv_hotspot_share_login).text.contains(creds.pass))
        // No VPN is connected in this test, so the share status reports that.
        assertEquals(share.getString(R.string.hotspot_share_status_no_vpn), share.findViewById<TextView>(R.id.tv_hotspot_share_status).text)
        share.findViewById<View>(R.id.btn_hotspot_share_copy).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The copied clip is labelled SOCKS5 and holds both the user and the password.
        assertEquals("SOCKS5", clip.description.label)
        assertTrue(clip.getItemAt(0).text.contains("${creds.user}") && clip.getItemAt(0).text.contains(creds.pass))

        val route = Robolectric.buildActivity(HotspotRouteActivity::class.java).setup().get()
        val rootStatus = route.findViewById<TextView>(R.id.tv_root_status)
        // The root check runs asynchronously; under NoRoot it ends in the root-missing text.
        idleUntil { rootStatus.text.toString() == route.getString(R.string.hotspot_root_missing) }
        route.findViewById<View>(R.id.btn_detect_ap).performClick()
        idleUntil { route.findViewById<TextView>(R.id.tv_status_log).text.toString() == route.getString(R.string.hotspot_no_candidates) }
        route.findViewById<EditText>(R.id.input_ap_iface).setText("ap0")
        val enabled = route.findViewById<CompoundButton>(R.id.cb_hotspot_route_enabled)
        enabled.performClick()
        // Enabling routing without root shows the toast and unchecks the box, while the typed
        // interface name is still saved.
        idleUntil { ShadowToast.getTextOfLatestToast() == route.getString(R.string.hotspot_no_root) && !enabled.isChecked }
        idleUntil { !prefs.getBoolean("hotspot_route_enabled", true) }
        assertEquals("ap0", prefs.getString("hotspot_route_ap_iface", ""))
    }



    /**
     * Keeps the last non-null value the poll saw, so the caller gets it without calling get a
     * second time.
     */
    private fun <T : Any> idleUntilNotNull(get: () -> T?): T {
        var v: T? = null
        idleUntil { get().also { v = it } != null }
        return v!!
    }
}

// A class of its own, so its JVM has given UdpCompatibility nothing yet: the first Settings screen of a fresh process.
@RunWith(HostRunner::class)
class SettingsFirstScreenTest {
    @Test fun udpCompatibilityStatusReadsOff() {
        // The screen binds the service, so the binder is registered before it opens; the UDP
        // status must then read off.
        boundService()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(str(R.string.udp_compat_off), settings.findViewById<TextView>(R.id.tv_udp_compat_status).text.toString())
    }
}
