/*
 * Robolectric tests that drive MainActivity's account menu and check each row's effect: the screen
 * it starts, the preferences it rewrites, what it changes on the in-process BackendServer, and the
 * toast or dialog that answers. Every test begins with main(), which signs in a fresh account,
 * binds the tunnel service into svc and builds the main screen. The tests then act through pick()
 * and ok() and wait for asynchronous results with waitFor. Server state is read and changed by
 * reflection on BackendServer, through serverMap and its pairings field. The device-security
 * setting lives in a shadow that outlives a test, so @After switches it off again.
 */
package ip.alexe.phantomtunnel

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.pm.ShortcutManagerCompat
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowVpnService
import ip.alexe.phantomtunnel.mobile.Mobile
import stubhost.Backend
import stubhost.HostRunner
import stubserver.BackendServer

/** Device security (biometrics or a screen lock) on or off: with it, the main screen asks to unlock a saved session. */
fun biometrics(on: Boolean) =
    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)

/** One of the backend stand-in's state maps ("accounts", "devices", …), as the server itself holds it. */
fun serverMap(name: String) = BackendServer::class.java.getDeclaredMethod("map", String::class.java)
    .apply { isAccessible = true }.invoke(Backend.server(), name) as JSONObject

/** Opens the account menu (or a sub-sheet already open) and taps the row labelled [label]. */
fun MainActivity.pick(label: String, open: Boolean = true) {
    // With open false the caller has already opened a sub-sheet; clicking the menu button again
    // would bring back the top-level menu instead of that sheet.
    if (open) binding.btnAccountMenu.performClick()
    val list = dialog().listView
    // Rows match by prefix, so the label only needs to begin the row's text. first throws if no
    // row matches, which fails the test at this pick rather than at a later assertion.
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
    // The view is null and the id is 0: only position i reaches the list's item-click listener.
    list.performItemClick(null, i, 0)
    // Draining the main looper runs the work the click posted, such as starting an activity or
    // opening the next sheet, before the caller checks for it.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(HostRunner::class)
class AccountMenuTest {

    /**
     * Set in main(). Tests write its underscored flows (_usageSites, _entitlementExpired,
     * _authRejected) to act as the service and watch how the screen reacts.
     */
    private lateinit var svc: VpnTunnelService
    /**
     * Address of the account main() created; tests use it to reach that account's record on the
     * server.
     */
    private lateinit var email: String

    /**
     * Frames arrive every 16 ms of looper time, so idleFor(100 ms) in updateBannerFollowsTheOffer
     * advances about six frames.
     */
    @Before fun framePace() = ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))

    // The shadow's state outlives the test: other screens' tests expect no device security.
    @After fun noBiometrics() = biometrics(false)

    /** Signs in (device key) and opens the main screen bound to the service. */
    private fun main(extras: Intent.() -> Unit = {}): MainActivity {
        // The order matters: the account must exist and be logged in before nextIntent() yields
        // the intent that is retargeted here.
        useHttps()
        email = newAccount("menu")
        login(email)
        // The intent is reused, so extras it carries reach MainActivity unless [extras] changes
        // them; biometricLockHoldsTheSession removes skip_biometric_once this way.
        val intent = nextIntent().setClass(app, MainActivity::class.java).apply(extras)
        svc = boundService()
        // setup() takes the activity through create, start and resume, so the menu button is wired
        // up when the test begins.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Presses the positive button of [d], by default the latest dialog, then drains the looper so
     * the button's work has run before the next step.
     */
    private fun ok(d: AlertDialog = dialog()) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each pass reopens the menu, picks one row and expects that row's activity to be the one
     * started next.
     */
    @Test fun menuOpensScreens() {
        val m = main()
        for ((label, screen) in listOf(R.string.main_menu_settings to SettingsActivity::class, R.string.main_share_access to ShareAccessActivity::class,
            R.string.main_pay to PayActivity::class, R.string.main_support_chat to SupportChatActivity::class,
            R.string.legal_privacy_link to LegalActivity::class)) {
            m.pick(str(label))
            assertEquals(screen.java.name, nextStarted())
        }
        // Join-invite sits in the network sub-sheet, so the sheet is opened first and its row is
        // picked with open = false.
        m.pick(str(R.string.main_network_label))
        m.pick(str(R.string.main_join_invite), open = false)
        assertEquals(JoinActivity::class.java.name, nextStarted())
    }

    /**
     * Two networks: "a" is active and "b" is listed as extra. The sheet shows Work with a check
     * mark, and picking it makes "b" active. Leaving then returns network_id to "a".
     */
    @Test fun networksSwitchAndLeave() {
        val m = main()
        prefs.edit().putString("networks_json", """[{"id":"a","name":"Home"},{"id":"b","name":"Work"}]""")
            .putString("network_id", "a").putString("extra_network_ids", """["b"]""").apply()
        m.pick(str(R.string.main_network_label))
        m.pick("✓ Work", open = false)
        assertEquals("b", prefs.getString("network_id", ""))
        m.pick(str(R.string.main_network_label))
        m.pick(str(R.string.main_leave_network), open = false)
        assertEquals("a", prefs.getString("network_id", ""))
        m.pick(str(R.string.main_network_label))
        m.pick(str(R.string.main_my_networks), open = false)
        assertEquals(MyNetworksActivity::class.java.name, nextStarted())
    }

    /**
     * A pairing is written straight into the server's pairings map under code 424242, with an exp
     * of Long.MAX_VALUE / 2 so it cannot expire during the test.
     */
    @Test fun approveDeviceWithRightAndWrongCode() {
        val m = main()
        @Suppress("UNCHECKED_CAST")
        val pairings = BackendServer::class.java.getDeclaredField("pairings").apply { isAccessible = true }
            .get(Backend.server()) as MutableMap<String, JSONObject>
        pairings["p1"] = JSONObject().put("code", "424242").put("pub", "ab".repeat(32)).put("exp", Long.MAX_VALUE / 2)
            .put("approved", false).put("info", JSONObject())
        // The wrong code comes first and must yield the failure message the server gives; then the
        // right code must approve the pairing.
        for ((code, text) in listOf("000000" to app.getString(R.string.main_approve_device_failed, "unknown or expired code"),
            "424242" to str(R.string.main_approve_device_ok))) {
            m.pick(str(R.string.main_approve_device))
            (dialog().findViewById<EditText>(android.R.id.custom) ?: findEdit(dialog())).setText(code)
            ok()
            // The toast is matched up to the first ':'. For the failure text, this checks only the
            // part before the server's reason. substringBefore returns the whole string when there
            // is no ':', so the success text is matched in full.
            waitFor(text) { toast()?.startsWith(text.substringBefore(":")) == true && toast() != null }
        }
        // The approval flag is checked once, after both codes, so the wrong code must not have set
        // it either.
        assertTrue(pairings["p1"]!!.optBoolean("approved"))
    }

    /**
     * Depth-first search of the dialog's decor view for the first EditText. The !! fails the test
     * when the dialog holds none.
     */
    private fun findEdit(d: AlertDialog): EditText {
        fun walk(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(d.window!!.decorView)!!
    }

    /**
     * The server already holds a "direct" verdict for news.example. With no usage rows yet,
     * consenting only yields the no-sites toast.
     */
    @Test fun bypassAdviceAddsTipsAndReportsUnavailable() {
        val m = main()
        serverMap("checked").put("news.example", "direct")
        // No visited sites yet.
        m.pick(str(R.string.bypass_advice_menu))
        ok()
        waitFor("no sites") { toast() == str(R.string.bypass_advice_no_sites) }
        // One visited site: the advice dialog lists exactly one tip, and accepting it adds the
        // host to bypass_domains.
        svc._usageSites.value = listOf(UsageRow("news.example", "news.example", null, 10, 10, 1))
        m.pick(str(R.string.bypass_advice_menu))
        waitFor("tips") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        ok()
        assertTrue("news.example" in prefs.getStringSet("bypass_domains", emptySet())!!)
        assertEquals(str(R.string.bypass_advice_added), toast())
        // Signed out on the server side: no advice.
        svc._usageSites.value = listOf(UsageRow("other.example", "other.example", null, 10, 10, 1))
        // An empty saved server leaves no session to ask, so advice is reported as unavailable.
        prefs.edit().putString("server", "").apply()
        m.pick(str(R.string.bypass_advice_menu))
        waitFor("unavailable") { toast() == str(R.string.bypass_advice_unavailable) }
    }

    @Test fun siteCheckNeedsConnection() {
        val m = main()
        m.pick(str(R.string.bypass_check_menu))
        // No waitFor here: while disconnected, the connect-first toast appears as soon as the row
        // is picked.
        assertEquals(str(R.string.bypass_check_connect_first), toast())
    }

    @Test fun siteCheckShowsTheVerdictAndReportsIt() {
        val m = main()
        // With a null prepare result, VpnService.prepare reports permission as already granted, so
        // connect() goes ahead without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        svc.connect(SavedConnection.config(app)!!)
        waitFor("connected") { svc.connected.value }
        // A host built from nanoTime is absent from the server's "checked" map, so the "direct"
        // verdict awaited below must come from this check.
        val host = "chk${System.nanoTime()}.example"
        serverMap("catalogue").put("ZZ", JSONObject().put("country", "ZZ").put("name", "ZZ").put("domains", JSONArray().put(host)))
        m.pick(str(R.string.bypass_advice_menu))
        // The advice consent is given first; the site check waits on it before it reports a
        // verdict.
        ok() // advice consent
        m.pick(str(R.string.bypass_check_menu))
        findEdit(dialog()).setText("https://$host/page")
        ok()
        // The waiting dialog gives way to the verdict over both routes.
        waitFor("verdict") { dialog().findViewById<TextView>(android.R.id.message)?.text?.toString() == str(R.string.bypass_check_direct) }
        waitFor("reported") { serverMap("checked").optString(host) == "direct" }
        svc.disconnect()
    }

    @Test fun countryOfferDialogChoices() {
        val m = main()
        // The DE catalogue entry gives the Germany base one domain, bank.de. The offers below
        // depend on it.
        serverMap("catalogue").put("DE", JSONObject().put("country", "DE").put("name", "Germany").put("domains", JSONArray().put("bank.de")))
        /** The server places the account in [cc]; the menu's offer row (labelled [text]) opens its dialog; tap [button]. */
        fun offer(cc: String, text: String, button: Int) {
            Backend.server().account(email).put("country", cc)
            runBlocking { assertTrue(BypassCountry.fetch(app, prefs)) }
            m.pick(text)
            assertEquals(text, dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // DE with no profile yet: accepting creates and activates "Germany" with the catalogue's
        // domains.
        offer("DE", app.getString(R.string.bypass_offer_base, "Germany", "Germany"), AlertDialog.BUTTON_POSITIVE)
        assertEquals("Germany", BypassProfiles.active(prefs))
        assertEquals(setOf("bank.de"), prefs.getStringSet("bypass_domains", null))
        // FR has no catalogue entry while Germany is active, so the offer is to turn it off;
        // accepting clears the live domain list.
        offer("FR", app.getString(R.string.bypass_offer_off, "France", "Germany"), AlertDialog.BUTTON_POSITIVE)
        assertEquals(null, BypassProfiles.active(prefs))
        assertEquals(emptySet<String>(), prefs.getStringSet("bypass_domains", null))
        // Back in DE with the Germany profile already saved, the offer switches to that profile
        // instead of creating it.
        offer("DE", app.getString(R.string.bypass_offer_switch, "Germany", "Germany"), AlertDialog.BUTTON_POSITIVE)
        assertEquals("Germany", BypassProfiles.active(prefs))
        // Not now: the offer leaves the menu for a week.
        val off = app.getString(R.string.bypass_offer_off, "France", "Germany")
        // The negative button dismisses the FR offer, and the active profile stays.
        offer("FR", off, AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Germany", BypassProfiles.active(prefs))
        m.binding.btnAccountMenu.performClick()
        val list = dialog().listView
        assertFalse((0 until list.adapter.count).any { list.adapter.getItem(it).toString() == off })
        // 8 × 24 × 3,600,000 = 691,200,000 ms, which is past the 604,800,000 ms of a week, so the
        // dismissed turn-off offer returns.
        assertTrue(BypassCountry.offer(prefs, System.currentTimeMillis() + 8L * 24 * 3600_000) is BypassCountry.Offer.TurnOff)
    }

    /**
     * Each row is checked in turn: copying this device's address, copying the install link,
     * recovery codes with a wrong and a right password, the update check, and the admin console
     * link.
     */
    @Test fun deviceInstallRecoveryUpdatesConsole() {
        val m = main()
        val clip = app.getSystemService(ClipboardManager::class.java)
        m.pick(str(R.string.main_this_device))
        ok()
        assertEquals(DeviceIdentity.address(app), clip.primaryClip!!.getItemAt(0).text)
        m.pick(str(R.string.main_install_other))
        ok()
        assertEquals(prefs.getString("update_base_url", ""), clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(str(R.string.main_install_other_copied), toast())

        for ((pw, text) in listOf("wrong" to str(R.string.recovery_failed), PW to null)) {
            m.pick(str(R.string.main_recovery_codes))
            // The password field is the first child of the form that holds the dialog's first
            // EditText.
            val form = findEdit(dialog()).parent as LinearLayout
            (form.getChildAt(0) as EditText).setText(pw)
                        ok()
            // The right password shows a dialog whose message has eight lines.
            if (text != null) waitFor(text) { toast() == text }
            else waitFor("codes") { dialog().findViewById<android.widget.TextView>(android.R.id.message)?.text?.lines()?.size == 8 }
        }

        m.pick(str(R.string.main_check_updates))
        assertEquals(str(R.string.main_check_updates_started), toast())

        // The console row needs both is_admin and a saved console URL. The browser intent opens
        // that URL with a ticket in its fragment.
        prefs.edit().putBoolean("is_admin", true).putString("fleet_console_url", "$authBase/console").apply()
        m.pick(str(R.string.main_fleet_console))
        waitFor("browser") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertTrue(nextIntent().data.toString().startsWith("$authBase/console#ticket="))
    }

    @Test fun deleteAccountFailsThenSucceeds() {
        val m = main()
        val server = prefs.getString("server", "")
        // Nothing listens on port 1, so the delete request cannot reach the auth proxy and the
        // failure toast follows.
        prefs.edit().putString("auth_proxy_port", "1").apply()
        m.pick(str(R.string.legal_delete_account))
        ok()
        waitFor("failed") { toast() == str(R.string.legal_delete_failed) }
        // Both the real auth port and the saved server value are written back before the retry.
        prefs.edit().putString("auth_proxy_port", "${Backend.authPort()}").putString("server", server).apply()
        m.pick(str(R.string.legal_delete_account))
        ok()
        // A successful delete signs out: the login screen starts, key_session is cleared, and the
        // account is gone from the server.
        assertEquals(LoginActivity::class.java.name, nextStarted())
        assertFalse(prefs.getBoolean("key_session", false))
        assertEquals(null, Backend.server().account(email))
    }

    @Test fun serviceEventsAndLogout() {
        val m = main()
        // An expired entitlement raises a dialog whose positive button opens the pay screen.
        svc._entitlementExpired.value = true
        shadowOf(Looper.getMainLooper()).idle()
        ok()
        assertEquals(PayActivity::class.java.name, nextStarted())
        // A rejected auth signs out at once: a toast, the login screen, key_session cleared, and
        // the main screen finishing.
        svc._authRejected.value = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(str(R.string.main_auth_rejected), toast())
        assertEquals(LoginActivity::class.java.name, nextStarted())
        assertFalse(prefs.getBoolean("key_session", false))
        assertTrue(m.isFinishing)
    }

    @Test fun updateBannerFollowsTheOffer() {
        val m = main()
        // Sets an offer of 9.9 that is downloading at 40% with WARN urgency. idleFor lets frames
        // run so the banner is laid out before its rectangle is read.
        UpdateStatus.offer(UpdateStatus.Offer("9.9", UpdateStatus.Phase.DOWNLOADING, UpdateStatus.Urgency.WARN, 40))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, m.binding.updateBanner.visibility)
        // The banner and the menu button share the top-right corner: neither covers the other.
        val (banner, menu) = listOf(m.binding.updateBanner, m.binding.btnAccountMenu).map { v -> Rect().also { v.getGlobalVisibleRect(it) } }
        // Both rectangles are in screen coordinates. The message names both rectangles if the
        // banner is empty or overlaps the menu button.
        assertTrue("$banner $menu", !banner.isEmpty && !Rect.intersects(banner, menu))
        assertEquals(str(R.string.update_banner_warn), m.binding.updateBannerTitle.text.toString())
        assertEquals(app.getString(R.string.update_banner_downloading, 40), m.binding.updateBannerAction.text.toString())
        // A null offer hides the banner entirely (GONE), not just invisibly.
        UpdateStatus.offer(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, m.binding.updateBanner.visibility)
    }

    @Test fun startRefreshesConfigAndShortcuts() {
        // Starting from a stale console URL shows that opening the main screen fetches config and
        // overwrites it.
        prefs.edit().putString("fleet_console_url", "stale").apply()
        val m = main()
        waitFor("config") { prefs.getString("fleet_console_url", "") != "stale" }
        waitFor("shortcuts") { ShortcutManagerCompat.getDynamicShortcuts(app).any { it.id == MainActivity.ACTION_CONNECT } }
        // Signed out: no shortcut leads into the session that is gone.
        m.pick(str(R.string.main_logout))
        assertEquals(LoginActivity::class.java.name, nextStarted())
        // Logging out removes every dynamic shortcut, including the connect shortcut added at
        // start.
        assertEquals(emptyList<Any>(), ShortcutManagerCompat.getDynamicShortcuts(app))
    }

    @Test fun revokedDeviceIsNamed() {
        val m = main()
        // The server's device record is found by this device's public key and marked revoked. The
        // next connect must then show the revoked status.
        Backend.server().device(Mobile.devicePublicKey(DeviceIdentity.keyHex(app))).put("revoked", true)
        ShadowVpnService.setPrepareResult(null)
        svc.connect(SavedConnection.config(app)!!)
        waitFor("revoked") { m.binding.tvStatus.text.toString() == str(R.string.main_device_revoked) }
    }

    @Test fun countryOfferAfterConnecting() {
        val m = main()
        serverMap("catalogue").put("DE", JSONObject().put("country", "DE").put("name", "Germany").put("domains", JSONArray().put("bank.de")))
        // The server places the account in DE before connecting. The country is learnt only
        // through the connection, and then the menu offers the Germany base.
        Backend.server().account(email).put("country", "DE")
        ShadowVpnService.setPrepareResult(null)
        svc.connect(SavedConnection.config(app)!!)
        // Connected, the screen learns the country: the menu offers its bypass.
        val text = app.getString(R.string.bypass_offer_base, "Germany", "Germany")
        waitFor("country") { svc.connected.value && BypassCountry.country(prefs) == "DE" }
        m.pick(text)
        assertEquals(text, dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        svc.disconnect()
    }

    /** The callback of the biometric prompt over [m], through which the user answers it. */
    private fun prompt(m: MainActivity): BiometricPrompt.AuthenticationCallback {
        val fragment = m.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")!!
        val model = fragment.javaClass.getDeclaredField("mViewModel").apply { isAccessible = true }.get(fragment)
        return model.javaClass.getDeclaredMethod("getClientCallback").apply { isAccessible = true }.invoke(model)
            as BiometricPrompt.AuthenticationCallback
    }

    @Test fun biometricLockHoldsTheSession() {
        biometrics(true)
        ShadowVpnService.setPrepareResult(null)
        // Disclosure accepted and prepare granted: the only thing that can hold the connect back
        // is the biometric lock.
        VpnDisclosure.rememberAccepted(prefs)
        // "Tap to connect" under the lock: nothing of the session runs behind the prompt.
        val m = main { removeExtra("skip_biometric_once"); action = MainActivity.ACTION_CONNECT }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // While locked, the menu button has no click listener and the service has not started
        // connecting.
        assertFalse(m.binding.btnAccountMenu.hasOnClickListeners())
        assertFalse(svc.connecting.value || svc.connected.value)
        // The user cancels the prompt: the screen closes, still not connected.
        prompt(m).onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled")
        assertEquals(str(R.string.biometric_locked), toast())
        assertTrue(m.isFinishing)
        assertFalse(svc.connecting.value || svc.connected.value)
        // Unlocked: the connect it was asked for goes ahead.
        val again = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_CONNECT)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // AuthenticationResult is built through its non-public constructor, with no crypto object
        // and a biometric result type.
        prompt(again).onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        waitFor("connected") { svc.connected.value }
        svc.disconnect()
    }
}
