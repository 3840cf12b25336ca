/*
 * Shared test helpers plus two test classes. The helpers include a context getter, the until poll,
 * string, view and clipboard shortcuts, signedIn, api, and searches through dialogs and view
 * trees. ShareTest drives ShareAccessActivity, ManageAccessActivity and MyNetworksActivity against
 * the Backend stub, and switches stub account or device fields mid-test to provoke each error
 * answer. AccessApiRulesTest is plain JUnit over AccessApi's pure parsing, key and formatting
 * functions, with each case pinned by literal JSON or arguments.
 */
package ip.alexe.phantomtunnel

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ip.alexe.phantomtunnel.mobile.Mobile
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubhost.Backend
import stubhost.HostRunner

/**
 * Read on each access, so it always returns the current test's application.
 */
val ctx: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [cond] holds while IO coroutines work. */
fun until(what: String, cond: () -> Boolean) {
    // Waits at most 20 s. Each round sleeps 20 ms for IO coroutines, then advances the main looper
    // by 100 ms, so delayed posts also run. On timeout, check throws IllegalStateException naming
    // what.
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
fun <T : View> Activity.v(id: Int): T = findViewById(id)
/**
 * The !! assumes something was copied; with an empty clipboard it throws.
 */
fun clip(): String = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

/** A new account signed in as LoginActivity's legacy path stores it (Bearer token, server, auth port);
 *  [setup] edits the stored account first. */
fun signedIn(tag: String, setup: JSONObject.() -> Unit = {}): String {
    // nanoTime makes the email unique per call, so tests sharing one stub server get separate
    // accounts.
    val email = "$tag-${System.nanoTime()}@example.com"
    // setup runs on the stub's stored account JSON before login, letting a test set fields such as
    // balanceMinor or validUntil.
    Backend.server().addAccount(email, "pw-share", null, false).setup()
    // This is a real HTTPS login against the stub's auth port, and the returned accessToken
    // becomes the stored active_token.
    val tok = runBlocking {
        Http.postJson("https://127.0.0.1:${Backend.authPort()}/auth/login",
            JSONObject().put("email", email).put("password", "pw-share").put("apiKey", "k"))
    }.getString("accessToken")
    SecurePrefs.putString(ctx, "active_token", tok)
    // apply writes to memory at once, so screens built right after already see the server and auth
    // port.
    ctx.getSharedPreferences("pt_prefs", 0).edit().putString("server", Backend.tunnelAddress())
        .putString("auth_proxy_port", "${Backend.authPort()}").apply()
    return email
}

/**
 * Posts as the signed-in session and blocks, which lets tests seed server state before a screen
 * opens.
 */
fun api(path: String, body: JSONObject): JSONObject = runBlocking { AccessApi.Session(ctx).post(path, body) }

/**
 * The cast fails if the latest dialog is not an AlertDialog.
 */
fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** The first [cls] view in this tree that passes [ok]. */
fun <T : View> ViewGroup.first(cls: Class<T>, ok: (T) -> Boolean = { true }): T {
    // Searches depth first. A subtree that finds nothing throws NoSuchElementException, which
    // runCatching swallows before the loop goes on. A match inside a subtree leaves through the
    // non-local return. An exception thrown by ok is swallowed the same way.
    for (i in 0 until childCount) {
        val c = getChildAt(i)
        if (cls.isInstance(c) && ok(cls.cast(c)!!)) return cls.cast(c)!!
        if (c is ViewGroup) runCatching { return c.first(cls, ok) }
    }
    throw NoSuchElementException(cls.simpleName)
}

/** The button labelled [label] in [root]'s tree. */
fun ViewGroup.button(label: String): Button {
    for (i in 0 until childCount) {
        val c = getChildAt(i)
        if (c is Button && c.text.toString() == label) return c
        if (c is ViewGroup) runCatching { return c.button(label) }
    }
    throw NoSuchElementException(label)
}

@RunWith(HostRunner::class)
class ShareTest {

    @Test fun shareAccessMakesInviteExtendsAndOpensManage() {
        // A balance and an access end one day ahead make the screen show the own-access line and
        // the pay-from choice.
        signedIn("share") { put("balanceMinor", 5000).put("validUntil", System.currentTimeMillis() / 1000 + 86400) }
        val a = Robolectric.buildActivity(ShareAccessActivity::class.java).setup().get()
        until("quote") { a.v<TextView>(R.id.text_quote).text.startsWith("Costs") }
        assertTrue(a.v<TextView>(R.id.text_self).text.startsWith("Your access until"))
        assertEquals(View.VISIBLE, a.v<View>(R.id.layout_pay_from).visibility)

        a.v<EditText>(R.id.input_name).setText("Bob")
        a.v<View>(R.id.btn_generate).performClick()
        until("invite") { a.v<View>(R.id.result_group).visibility == View.VISIBLE }
        assertTrue(a.v<ImageView>(R.id.img_qr).drawable != null)
        assertTrue(a.v<TextView>(R.id.text_deadline).text.startsWith("Use before"))
        a.v<View>(R.id.text_token).performClick()
        val token = clip()
        // Tapping the token copies it; the shown token is broken across lines, so removing the
        // newlines must give the copied value.
        assertEquals(token, a.v<TextView>(R.id.text_token).text.toString().replace("\n", ""))
        a.v<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // In the join link, the colon in the server address is percent-encoded as %3A.
        assertTrue(text.contains("phantomtunnel://join?token=$token&server=127.0.0.1%3A${Backend.authPort()}&name=Bob"))

        a.v<View>(R.id.btn_extend).performClick()
        until("extended") { lastToast()?.startsWith("Access extended until") == true }
        a.v<View>(R.id.btn_manage).performClick()
        assertEquals(ManageAccessActivity::class.java.name, shadowOf(ctx as android.app.Application).nextStartedActivity.component!!.className)
    }

    @Test fun shareAnswersShowTheirMessages() {
        val email = signedIn("share-err")
        val acct = Backend.server().account(email)
        val a = Robolectric.buildActivity(ShareAccessActivity::class.java).setup().get()
        until("quote") { a.v<TextView>(R.id.text_quote).text.startsWith("Costs") }
        a.v<EditText>(R.id.input_name).setText("Eve")
        fun press(id: Int, expected: Int) {
            // Clearing toasts first stops an earlier identical toast from satisfying the wait.
            ShadowToast.reset()
            a.v<View>(id).performClick()
            until(s(expected)) { lastToast() == s(expected) }
        }
        press(R.id.btn_generate, R.string.share_insufficient_funds)      // 402
        press(R.id.btn_extend, R.string.share_no_entitlement_window)     // 409: unlimited access
        // walletReady false makes the stub report billing as unavailable.
        acct.put("walletReady", false)
        press(R.id.btn_generate, R.string.share_billing_unavailable)     // 503
        // The real token is kept so it can be restored after the expired-token cases.
        val token = SecurePrefs.getString(ctx, "active_token")
        SecurePrefs.putString(ctx, "active_token", "expired")
        press(R.id.btn_extend, R.string.share_sign_in_required)          // 401
        // A refused quote is not shown as free.
        Robolectric.buildActivity(ShareAccessActivity::class.java).setup().get().let { b ->
            until("quote refused") { b.v<TextView>(R.id.text_quote).text == s(R.string.share_quote_unavailable) }
        }
        // With a valid token back, the next refusal can only come from the device key.
        SecurePrefs.putString(ctx, "active_token", token)
        // The stub binds the public key derived from this device's identity key, then marks it
        // revoked.
        val pub = Mobile.devicePublicKey(DeviceIdentity.keyHex(ctx))
        Backend.server().bindDevice(pub, email, null)
        Backend.server().device(pub).put("revoked", true)
        press(R.id.btn_generate, R.string.share_device_key_disabled)     // 412: this device's key is revoked
    }

    @Test fun manageAccessListsAndRevokes() {
        signedIn("manage") { put("balanceMinor", 5000) }
        // One invite stays unused, and the second is redeemed through /join; the lists then hold
        // one invite and one key.
        api("/access/invites", JSONObject().put("name", "Pending").put("sku", "day"))
        val used = api("/access/invites", JSONObject().put("name", "Phone").put("sku", "day")).getString("token")
        runBlocking {
            Http.postJson("https://127.0.0.1:${Backend.authPort()}/join", JSONObject().put("token", used).put("pubKey", "ab".repeat(32)))
        }
        val a = Robolectric.buildActivity(ManageAccessActivity::class.java).setup().get()
        val invites = a.v<ViewGroup>(R.id.invites_container)
        val keys = a.v<ViewGroup>(R.id.keys_container)
        until("lists") { invites.childCount == 1 && keys.childCount == 1 }
        // The day SKU appears as granting 1 day.
        assertTrue(invites.first(TextView::class.java).text.startsWith("Pending\nGrants 1 d"))
        assertEquals(View.GONE, a.v<View>(R.id.text_no_invites).visibility)

        invites.button(s(R.string.manage_cancel_action)).performClick()
        until("invite cancelled") { a.v<View>(R.id.text_no_invites).visibility == View.VISIBLE }
        assertEquals(s(R.string.manage_invite_cancelled), lastToast())
        keys.button(s(R.string.manage_revoke_action)).performClick()
        until("key revoked") { a.v<View>(R.id.text_no_keys).visibility == View.VISIBLE }
        assertEquals(s(R.string.manage_access_revoked), lastToast())

        SecurePrefs.putString(ctx, "active_token", "expired")
        a.v<View>(R.id.btn_refresh).performClick()
        until("error") { a.v<View>(R.id.text_error).visibility == View.VISIBLE }
        // With an expired token the error view shows the server's message text as received.
        assertEquals("invalid or expired token", a.v<TextView>(R.id.text_error).text.toString())
    }

    @Test fun myNetworksCreateRenameInviteDelete() {
        signedIn("nets")
        val a = Robolectric.buildActivity(MyNetworksActivity::class.java).setup().get()
        val list = a.v<ViewGroup>(R.id.networks_container)
        // A new account starts with one network of its own, so a created network becomes row 1.
        until("own network") { list.childCount == 1 }

        a.v<View>(R.id.btn_create).performClick()
        (dialog().window!!.decorView as ViewGroup).let { d ->
            d.first(EditText::class.java).setText("Lab")
            // button() finds the exit-kind radio by its label, since RadioButton is a Button.
            d.button(s(R.string.nets_kind_exit)).let { (it as RadioButton).isChecked = true }
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("created") { list.childCount == 2 }
        val lab = list.getChildAt(1) as ViewGroup
        // A row's first TextView holds the name, a newline, then the kind and further details.
        assertTrue(lab.first(TextView::class.java).text.startsWith("Lab\nexit · "))

        lab.button(s(R.string.nets_rename)).performClick()
        (dialog().window!!.decorView as ViewGroup).first(EditText::class.java).setText("Lab 2")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("renamed") { list.childCount == 2 && (list.getChildAt(1) as ViewGroup).first(TextView::class.java).text.startsWith("Lab 2\n") }

        fun invite(button: Int) {
            (list.getChildAt(1) as ViewGroup).button(s(R.string.nets_invite)).performClick()
            val ask = dialog()
            (ask.window!!.decorView as ViewGroup).first(EditText::class.java).setText("Tablet")
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The result opens as a new dialog, so the wait is for the latest dialog to change;
            // first() then throws unless a QR image has been drawn.
            until("invite") { dialog() !== ask }
            (dialog().window!!.decorView as ViewGroup).first(ImageView::class.java) { it.drawable != null }
            dialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The positive button copies the join link; the neutral one shares it through a chooser.
        invite(AlertDialog.BUTTON_POSITIVE)
        assertTrue(clip().startsWith("phantomtunnel://join?token="))
        assertTrue(clip().contains("&name=Tablet&network=net-"))
        invite(AlertDialog.BUTTON_NEUTRAL)
        val send = shadowOf(ctx as android.app.Application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Join my network: phantomtunnel://join?token="))

        (list.getChildAt(1) as ViewGroup).button(s(R.string.nets_delete)).performClick()
        // Deleting asks for confirmation first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("deleted") { list.childCount == 1 && lastToast() == s(R.string.nets_deleted) }
    }
}

/** AccessApi's parsing and formatting rules. */
class AccessApiRulesTest {

    @Test fun quoteParsing() {
        // The JSON holds a blank currency, a padded upper-case id, an empty id, an id without days
        // and a blank validUntil.
        val q = AccessApi.parseQuote(JSONObject("""{"share":{"currency":" ","skus":[{"id":" WEEK ","days":7,"price_minor":499},{"id":""},
            {"id":"x"}],"valid_until":" "}}"""))
        // A blank currency falls back to EUR.
        assertEquals("EUR", q.currency)
        // Ids are trimmed and lower-cased, and the empty id is dropped.
        assertEquals(listOf("week", "x"), q.skus.map { it.id })
        // An SKU without days gets 1 day.
        assertEquals(1, q.find("x").days)
        // An unknown id falls back to the first SKU.
        assertEquals("week", q.find("nope").id)
        assertEquals(null, q.validUntil)
        assertTrue(!q.isFree)
        // An object with no share section counts as free.
        assertTrue(AccessApi.parseQuote(JSONObject("{}")).isFree)
        // An empty SKU list is replaced by defaultSkus.
        assertEquals(AccessApi.defaultSkus, AccessApi.parseQuote(JSONObject("""{"share":{"skus":[]}}""")).skus)
    }

    @Test fun payParsing() {
        val c = AccessApi.parsePayCatalog(JSONObject("""{"currency":"","methods":[{"id":" Bank ","bankCode":"EE1"},{"id":" "}]}"""))
        // A blank currency becomes EUR, and missing top-up presets default to 500, 1000 and 2000.
        assertEquals("EUR", c.currency)
        assertEquals(listOf(500L, 1000L, 2000L), c.topupPresetsMinor)
        // The method with a blank id is dropped; the kept one has its id trimmed to "Bank",
        // repeated in the third position, with its bankCode last.
        assertEquals(listOf(AccessApi.PayMethod("Bank", "", "Bank", "EE1")), c.methods)
        val k = AccessApi.parseCheckout(JSONObject("""{"intent":" TIME ","validUntil":" ","paid":true}"""))
        // The intent is trimmed and lower-cased, a blank validUntil becomes null, and applied
        // defaults to false.
        assertEquals("time", k.intent)
        assertEquals(null, k.validUntil)
        assertTrue(k.paid && !k.applied)
        assertEquals(true, AccessApi.parsePlayReceipt(JSONObject("""{"alreadyApplied":true}""")).alreadyApplied)
    }

    @Test fun keysCountriesAndFormats() {
        // For a time checkout the amount field is 0 and the last field is empty, even though "X"
        // was passed.
        assertEquals("time|week|0|card|", AccessApi.checkoutKey(true, "week", 999, " Card ", "X"))
        // A wallet checkout drops the SKU, keeps the amount, lower-cases the trimmed method and
        // trims the last field to X1.
        assertEquals("wallet||1000|bank|X1", AccessApi.checkoutKey(false, "day", 1000, " Bank ", " X1 "))
        // The code is trimmed and upper-cased, and an unsupported country such as DE falls back to
        // EE.
        assertEquals("LV", AccessApi.payCountry(" lv "))
        assertEquals("EE", AccessApi.payCountry("DE"))
        // A 700 minor-unit top-up maps to the _10 wallet product.
        assertEquals("phantom_wallet_10", AccessApi.playTopupProductId(700))
        // The SKU is trimmed and lower-cased into the product id.
        assertEquals("phantom_vpn_month", AccessApi.playSkuProductId(" Month "))
        // formatMinor follows the default locale, so US is forced to get "12.50 EUR" and the old
        // locale is restored.
        val old = Locale.getDefault()
        try {
            Locale.setDefault(Locale.US)
            assertEquals("12.50 EUR", AccessApi.formatMinor(1250, "EUR"))
        } finally {
            Locale.setDefault(old)
        }
        // An unparsable value is returned unchanged, while an ISO instant is formatted to text
        // that includes its year.
        assertEquals("soon", AccessApi.formatUntil("soon"))
        assertTrue(AccessApi.formatUntil("2030-01-01T10:00:00Z").contains("2030"))
    }
}
