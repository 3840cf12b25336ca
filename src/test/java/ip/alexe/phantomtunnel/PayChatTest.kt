/*
 * Robolectric tests for PayActivity and SupportChatActivity, run under HostRunner against the
 * Backend stub server. They use the shared helpers signedIn, until, s, v, button and lastToast.
 * Each test signs in a fresh account, builds the activity, then polls the main looper with until
 * while network work finishes. Fields written into the stub account through the signedIn lambda,
 * or later through acct.put, decide what the stub answers: balanceMinor, walletReady and
 * chatStatus.
 */
package ip.alexe.phantomtunnel

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubhost.Backend
import stubhost.HostRunner

@RunWith(HostRunner::class)
class PayChatTest {

    @Test fun payOpensHostedCheckoutThatStaysUnpaid() {
        // The stub account starts with 250 minor units, which the balance line shows as
        // formatMinor(250, "EUR").
        signedIn("pay") { put("balanceMinor", 250) }
        val c = Robolectric.buildActivity(PayActivity::class.java).setup()
        val a = c.get()
        val status = a.v<TextView>(R.id.text_status)
        // The catalog loads asynchronously, and the intent choices only become visible once it has
        // arrived.
        until("catalog") { a.v<View>(R.id.intent_group).visibility == View.VISIBLE }
        assertEquals(s(R.string.pay_balance, AccessApi.formatMinor(250, "EUR")), a.v<TextView>(R.id.text_balance).text.toString())
        a.v<View>(R.id.btn_intent_time).performClick()
        val packs = a.v<ViewGroup>(R.id.pack_group)
        assertEquals(3, packs.childCount)
        packs.button("${s(R.string.share_sku_week)} — ${AccessApi.formatMinor(499, "EUR")}").performClick()
        a.v<ViewGroup>(R.id.method_group).button("Bank link").performClick()
        // After picking the week pack, the pay button carries its price of 499 minor units.
        assertEquals(s(R.string.pay_action_amount, AccessApi.formatMinor(499, "EUR")), a.v<TextView>(R.id.btn_pay).text.toString())

        a.v<View>(R.id.btn_pay).performClick()
        var view: Intent? = null
        // The checkout starts after a network answer, so the test polls until the application
        // records a started activity.
        until("browser") { view = shadowOf(ctx as Application).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // The hosted checkout URL points at the stub's auth port, under a /pay/PT- reference.
        assertTrue(view!!.dataString!!.startsWith("https://127.0.0.1:${Backend.authPort()}/pay/PT-"))
        assertEquals(s(R.string.share_pay_waiting), status.text.toString())
        // Pausing and resuming makes the screen check the checkout again; the stub never marks it
        // paid, so the status moves to still processing.
        c.pause().resume()
        until("still unpaid") { status.text == s(R.string.pay_still_processing) }

        a.v<View>(R.id.btn_watch_ad).performClick()
        until("no ads here") { status.text.contains("Play Store build") }
        a.v<View>(R.id.btn_start_over).performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.intent_group).visibility)
        // Starting over must also drop the stored checkout reference, not only reset the views.
        assertEquals("", ctx.getSharedPreferences("pt_prefs", 0).getString("pay_checkout_ref", ""))
    }

    @Test fun payWithoutMethodsShowsNotConfigured() {
        // With walletReady false the stub offers no payment methods, so the not-configured banner
        // replaces the intent choices.
        signedIn("pay-off") { put("walletReady", false) }
        val a = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        until("banner") { a.v<View>(R.id.banner_not_configured).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.v<View>(R.id.intent_group).visibility)
    }

    private fun SupportChatActivity.send(text: String) {
        v<EditText>(R.id.input_message).setText(text)
        v<View>(R.id.btn_send).performClick()
    }

    /**
     * Returns the text of the first child of row i; if that child is not a TextView, the safe call
     * yields null and toString gives "null" rather than throwing.
     */
    private fun SupportChatActivity.bubble(i: Int): String =
        ((v<ViewGroup>(R.id.messages_container).getChildAt(i) as ViewGroup).getChildAt(0) as? TextView)?.text.toString()

    @Test fun supportChatShowsTypingThenReply() {
        signedIn("chat")
        val a = Robolectric.buildActivity(SupportChatActivity::class.java).setup().get()
        // The surrounding spaces are expected to be trimmed, since bubble 0 later reads just
        // "hello".
        a.send("  hello  ")
        assertEquals(2, a.v<ViewGroup>(R.id.messages_container).childCount) // the message and the typing dots
        // Sending stays disabled until the reply arrives, and the wait below relies on that.
        assertFalse(a.v<View>(R.id.btn_send).isEnabled)
        until("reply") { a.v<View>(R.id.btn_send).isEnabled }
        // The typing dots row is replaced by the reply, so there are still two rows.
        assertEquals(2, a.v<ViewGroup>(R.id.messages_container).childCount)
        assertEquals("hello", a.bubble(0))
        assertTrue(a.bubble(1).contains("You wrote: \"hello\""))
    }

    @Test fun supportChatErrorsAndLatestHistory() {
        val acct = Backend.server().account(signedIn("chat-err"))
        val a = Robolectric.buildActivity(SupportChatActivity::class.java).setup().get()
        fun exchange(text: String) {
            a.send(text)
            until("answer to $text") { a.v<View>(R.id.btn_send).isEnabled }
        }
        // Each exchange adds a user bubble and a reply, so 11 exchanges fill rows 0 to 21 and row
        // 21 is the reply to m11.
        for (i in 1..11) exchange("m$i")
        // The request carries the latest 20 messages, so the reply is to m11.
        assertTrue(a.bubble(21).contains("You wrote: \"m11\""))
        // chatStatus makes the stub answer chat requests with that HTTP status; here 429 must map
        // to the rate-limited toast.
        acct.put("chatStatus", 429)
        exchange("x")
        assertEquals(s(R.string.support_chat_error_rate_limited), lastToast())
        acct.put("chatStatus", 503)
        exchange("y")
        assertEquals(s(R.string.support_chat_error_unavailable), lastToast())
        // Zero clears the forced status, so the failure that follows comes only from the expired
        // token.
        acct.put("chatStatus", 0)
        SecurePrefs.putString(ctx, "active_token", "expired")
        exchange("z")
        assertEquals(s(R.string.support_chat_error_unauthorized), lastToast())
    }
}
