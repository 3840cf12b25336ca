/*
 * Bypass rules and the screens that edit them. The rules tests cover profiles with per-list
 * timestamps and tombstones, sync merging, host normalisation, import checks, country offers and
 * advice parsing. The screen tests drive SettingsActivity's profile and domains dialogs against
 * the in-process backend. Every test gets a bound VpnTunnelService in @Before; the profile test
 * uses it to check the reconnect after a profile is applied. The helpers below press dialog
 * buttons, open the profiles "More" list and answer the document picker, and each drains the main
 * looper so the result is in place before the next assertion.
 */
package ip.alexe.phantomtunnel

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubhost.Backend
import stubhost.HostRunner

@RunWith(HostRunner::class)
class BypassTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    private lateinit var svc: VpnTunnelService

    @Before fun service() {
        svc = boundService()
    }

    // ---- rules ----

    @Test fun profilesKeepPerListStampsAndSyncTombstones() {
        prefs.edit().putStringSet("bypass_domains", setOf("a.com")).putStringSet("excluded_apps", setOf("x.app")).commit()
        // The name is trimmed to "Home". Saving at now = 10 stamps both lists with 10 and makes
        // Home active.
        assertTrue(BypassProfiles.saveAs(prefs, " Home ", now = 10))
        assertEquals("Home", BypassProfiles.active(prefs))
        prefs.edit().putStringSet("bypass_domains", setOf("a.com", "b.com")).commit()
        // Only the domain list changed, so only its stamp moves past 10, while appsAt stays 10.
        BypassProfiles.syncActive(prefs)
        val home = BypassProfiles.all(prefs).single()
        assertEquals(setOf("a.com", "b.com"), home.domains)
        assertEquals(10L, home.appsAt)
        assertTrue(home.domainsAt > 10)

        // Deleting at 20 clears the selection but keeps the live lists, and it leaves a tombstone
        // stamped 20 in the sync book.
        BypassProfiles.delete(prefs, "Home", now = 20)
        assertNull(BypassProfiles.active(prefs))
        assertEquals(setOf("a.com", "b.com"), prefs.getStringSet("bypass_domains", null))
        assertEquals(20L, BypassProfiles.syncBook(prefs).getJSONObject("Home").getLong("deleted_at"))

        // A peer's list stamped after the deletion revives the record; an older one stays a tombstone.
        fun list(at: Long, vararg v: String) = JSONObject().put("values", JSONArray(v.toList())).put("at", at)
        val book = JSONObject()
            .put("Home", JSONObject().put("domains", list(5, "HTTPS://C.com/x")).put("apps", list(30)).put("deleted_at", 20))
            .put("Old", JSONObject().put("domains", list(3, "d.com")).put("deleted_at", 4))
        assertFalse(BypassProfiles.applySync(prefs, book))
        assertEquals(listOf("Home"), BypassProfiles.all(prefs).map { it.name })
        assertEquals(setOf("c.com"), BypassProfiles.all(prefs).single().domains)
        assertEquals(4L, BypassProfiles.syncBook(prefs).getJSONObject("Old").getLong("deleted_at"))

        // The selection survives a book holding it, and the live lists follow its record.
        BypassProfiles.apply(prefs, "Home")
        assertFalse(BypassProfiles.applySync(prefs, book))
        assertTrue(BypassProfiles.applySync(prefs, JSONObject().put("Home", JSONObject().put("domains", list(40, "e.com")).put("apps", list(40)))))
        assertEquals("Home", BypassProfiles.active(prefs))
        assertEquals(setOf("e.com"), prefs.getStringSet("bypass_domains", null))
    }

    @Test fun importChecksVersionAndHostsAreNormalised() {
        // Scheme, user info, port, path and query are dropped and the host is lowercased. A
        // leading "*." and a trailing dot go, and an IPv6 literal is kept as it is.
        assertEquals("example.com", BypassProfiles.host(" https://user:pw@Example.COM:8443/p?q=a@b "))
        assertEquals("cdn.example.net", BypassProfiles.host("*.cdn.example.net."))
        assertEquals("fe80::1", BypassProfiles.host("fe80::1"))

        assertThrows(IllegalArgumentException::class.java) {
            // A version other than 1, or no version field at all, is rejected with
            // IllegalArgumentException.
            BypassProfiles.import_(prefs, """{"phantom_bypass_profiles":2,"profiles":[]}""")
        }
        assertThrows(IllegalArgumentException::class.java) { BypassProfiles.import_(prefs, """{"profiles":[]}""") }
        // A tombstone for Work exists before the import; importing a profile of that name removes
        // its deleted_at.
        BypassProfiles.delete(prefs, "Work", now = 1)
        val file = """{"phantom_bypass_profiles":1,"profiles":[{"name":" Work ","domains":["*.Mail.Example.org"],"apps":["a.b"]}]}"""
        assertEquals(1, BypassProfiles.import_(prefs, file))
        assertEquals(setOf("mail.example.org"), BypassProfiles.all(prefs).single().domains)
        assertFalse(BypassProfiles.syncBook(prefs).getJSONObject("Work").has("deleted_at"))
    }

    @Test fun countryOfferCreatesSwitchesOrTurnsOffOncePerWeek() {
        // With no country stored there is nothing to offer.
        assertNull(BypassCountry.offer(prefs))
        val base = JSONArray()
            .put(JSONObject().put("country", "de").put("name", "Germany").put("domains", JSONArray(listOf("bank.de"))))
            .put(JSONObject().put("country", "FR").put("name", "France").put("apps", JSONArray(listOf("fr.app"))))
        fun report(cc: String) = BypassCountry.store(prefs, JSONObject().put("country", cc).put("base", base))

        // The lowercase "de" still finds the "de" base; accepting creates Germany with bank.de and
        // leaves no further offer.
        report("de")
        val create = BypassCountry.offer(prefs) as BypassCountry.Offer.CreateBase
        assertEquals("Germany", create.base.name)
        BypassCountry.accept(prefs, create)
        assertEquals("Germany", BypassProfiles.active(prefs))
        assertEquals(setOf("bank.de"), prefs.getStringSet("bypass_domains", null))
        assertNull(BypassCountry.offer(prefs))

        // France's base has no domains: nothing to create, so the German bypass is offered off.
        report("FR")
        // France's base holds only apps, so nothing is created and the active Germany profile is
        // offered off.
        val off = BypassCountry.offer(prefs, now = 1000) as BypassCountry.Offer.TurnOff
        assertEquals("Germany", off.profile)
        // Dismissed at 1000, the offer is hidden 6 days later and returns after 8, which is past
        // one week.
        BypassCountry.dismiss(prefs, "FR", now = 1000)
        assertNull(BypassCountry.offer(prefs, now = 1000 + 6 * day))
        BypassCountry.accept(prefs, BypassCountry.offer(prefs, now = 1000 + 8 * day)!!)
        assertNull(BypassProfiles.active(prefs))
        assertEquals(emptySet<String>(), prefs.getStringSet("bypass_domains", null))

        // Germany is no longer active but still saved, so returning to DE offers a switch to it.
        report("DE")
        assertEquals("Germany", (BypassCountry.offer(prefs) as BypassCountry.Offer.Switch).profile)
    }

    @Test fun adviceSendsUncoveredHostsByTrafficAndKeepsNewDirectTips() {
        fun row(host: String, bytes: Long) = UsageRow(host, host, null, bytes, 0, 0)
        val rows = listOf(row("pancake.apple.com", 100), row("News.Site.org.", 5), row("big.video.net", 900),
            row("localhost", 1000), row("news.site.org", 1))
        assertEquals(listOf("big.video.net", "news.site.org"), BypassAdvisor.hosts(rows, setOf("www.apple.com")))

        val answer = JSONObject().put("country", "de").put("pending", 2).put("advice", JSONArray()
            .put(JSONObject().put("domain", "Bank.DE").put("route", "direct").put("reason", "r"))
            .put(JSONObject().put("domain", "m.shop.de").put("route", "direct"))
            .put(JSONObject().put("domain", "tv.de").put("route", "vpn")))
        // Bank.DE is lowercased and kept. m.shop.de is left out against the known shop.de, and the
        // "vpn" route is dropped. The country comes back uppercased.
        val parsed = BypassAdvisor.parse(answer, setOf("shop.de"))
        assertEquals(listOf("bank.de"), parsed.direct.map { it.domain })
        assertEquals("DE", parsed.country)
    }

    // ---- screens ----

    @Test fun profilesSaveUseDeleteExportAndImportThroughTheSettingsScreen() {
        prefs.edit().putStringSet("bypass_domains", setOf("a.com")).commit()
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val profile = settings.findViewById<TextView>(R.id.btn_bypass_profile)

        // Save as "Home".
        profile.performClick()
        // The neutral button of the profiles dialog opens the name prompt, whose view is the
        // EditText.
        button(DialogInterface.BUTTON_NEUTRAL)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Home")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Home", BypassProfiles.active(prefs))
        assertTrue(profile.text.contains("Home"))

        // Export to a document.
        val doc = Uri.parse("content://docs/phantom-profiles.json")
        val written = ByteArrayOutputStream()
        // The shadow resolver sends the export's bytes to written, and they are read back at
        // import.
        shadowOf(settings.contentResolver).registerOutputStream(doc, written)
        moreItem(settings.getString(R.string.bypass_profiles_export))
        pickDocument(settings, doc)
        assertEquals(settings.getString(R.string.bypass_profiles_exported, 1), ShadowToast.getTextOfLatestToast())

        // Delete it: the selection goes, the live lists stay.
        moreItem(settings.getString(R.string.bypass_profile_delete_fmt, "Home"))
        assertNull(BypassProfiles.active(prefs))
        assertEquals(setOf("a.com"), prefs.getStringSet("bypass_domains", null))

        // Import it back from the document, then pick and use it.
        prefs.edit().putStringSet("bypass_domains", emptySet()).commit()
        shadowOf(settings.contentResolver).registerInputStream(doc, ByteArrayInputStream(written.toByteArray()))
        moreItem(settings.getString(R.string.bypass_profiles_import))
        pickDocument(settings, doc)
        assertEquals(settings.getString(R.string.bypass_profiles_imported, 1), ShadowToast.getTextOfLatestToast())
        connectFresh(svc)
        profile.performClick()
        // Item 1 of the profiles list is picked, then the choice is confirmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Home", BypassProfiles.active(prefs))
        assertEquals(setOf("a.com"), prefs.getStringSet("bypass_domains", null))
        assertEquals(settings.getString(R.string.bypass_profile_reconnecting), ShadowToast.getTextOfLatestToast())
        // Two "VPN up" lines are needed: the first from connectFresh and the second from the
        // reconnect that applying the profile triggers.
        idleUntil { svc.log.value.count { "VPN up" in it } == 2 }
    }

    @Test fun countryCatalogueAddsABaseAndTheDomainsDialogEditsListsAndCatalogue() {
        val email = "bypass-owner@test.example"
        val server = Backend.server()
        if (server.account(email) == null) server.addAccount(email, "secret1", null, false)
        server.account(email).put("isAdmin", true).put("country", "NL")
        signIn(email)
        // The owner puts a site on the Dutch catalogue (the route the "everyone" toggle uses).
        runBlocking { GlobalBypass.set(app, prefs, GlobalBypass.Column("NL", "NL", true), GlobalBypass.Kind.SITE, "bank.nl", true) }

        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The screen must learn the account's country before the "add base" item for NL appears in
        // the More list.
        idleUntil { BypassCountry.country(prefs) == "NL" }
        moreItem(settings.getString(R.string.bypass_base_add, "NL"))
        assertEquals("NL", BypassProfiles.active(prefs))
        assertEquals(setOf("bank.nl"), prefs.getStringSet("bypass_domains", null))

        // Domains dialog: add two hosts (one without a dot is dropped), untick a "mine" box.
        settings.findViewById<View>(R.id.btn_bypass_domains).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val top = shadowOf(dialog).view as ViewGroup
        (top.getChildAt(0) as EditText).setText("https://Shop.Example.com/cart, localhost\nnews.example.org")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(setOf("bank.nl", "shop.example.com", "news.example.org"), prefs.getStringSet("bypass_domains", null))
        // The active profile's record follows the live list after the edit.
        assertEquals(prefs.getStringSet("bypass_domains", null), BypassProfiles.all(prefs).single().domains)
        // In each row, child 0 is the host text, child 1 the "mine" box and child 2 the "everyone"
        // box.
        row(top, "bank.nl").getChildAt(1).let { (it as CheckBox).isChecked = false }
        assertFalse("bank.nl" in prefs.getStringSet("bypass_domains", null)!!)

        // "everyone": the owner's tick goes to the catalogue; it stays listed (it is on the catalogue).
        (row(top, "news.example.org").getChildAt(2) as CheckBox).isChecked = true
        idleUntil { "news.example.org" in GlobalBypass.onList(prefs, "NL", GlobalBypass.Kind.SITE) }
        runBlocking { assertTrue(BypassCountry.fetch(app, prefs)) }
        assertEquals(setOf("bank.nl", "news.example.org"), GlobalBypass.onList(prefs, "NL", GlobalBypass.Kind.SITE))

        // Without the edit right the tick is a suggestion.
        server.account(email).put("isAdmin", false)
        runBlocking { BypassCountry.fetch(app, prefs) }
        assertFalse(GlobalBypass.column(prefs)!!.canEdit)
        button(DialogInterface.BUTTON_NEGATIVE)
        settings.findViewById<View>(R.id.btn_bypass_domains).performClick()
        val top2 = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup
        (row(top2, "shop.example.com").getChildAt(2) as CheckBox).isChecked = true
        idleUntil { "shop.example.com" in GlobalBypass.suggested(prefs, "NL", GlobalBypass.Kind.SITE) }
    }

    // ---- helpers ----

    private lateinit var settings: SettingsActivity

    private fun button(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the profiles dialog's "More" list and taps the item labelled [label]. */
    private fun moreItem(label: String) {
        settings.findViewById<View>(R.id.btn_bypass_profile).performClick()
        button(DialogInterface.BUTTON_NEGATIVE)
        val more = ShadowAlertDialog.getLatestAlertDialog()
        val items = (0 until more.listView.adapter.count).map { more.listView.adapter.getItem(it).toString() }
        shadowOf(more).clickOnItem(items.indexOf(label).also { assertTrue("$label in $items", it >= 0) })
        shadowOf(Looper.getMainLooper()).idle()
    }


    /**
     * Answers the document picker the screen started for a result with RESULT_OK and [uri], as the
     * system picker would.
     */
    private fun pickDocument(a: Activity, uri: Uri) {
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Rows live in the first child of the dialog's second top-level child; a row is found by its
     * leading TextView's text.
     */
    private fun row(top: ViewGroup, text: String): ViewGroup {
        val box = (top.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .first { (it.getChildAt(0) as? TextView)?.text == text }
    }

    /**
     * Points the app at the backend and stores a token the server issued for [email], so no login
     * round trip is needed.
     */
    private fun signIn(email: String) {
        prefs.edit().putString("server", Backend.tunnelAddress()).putString("auth_proxy_port", "${Backend.authPort()}").commit()
        SecurePrefs.putString(app, "active_token", Backend.server().issueToken(email))
    }

}
