/*
 * Drives a purchase of time or a wallet top-up through a hosted checkout. onCreate wires the
 * buttons and renders, and load fetches /config into quote and the pay catalog into catalog.
 * render derives every visible section from intentTime, catalog and the current picks, replacing
 * any pick that is no longer offered. pay posts the checkout, stores its merchant ref in prefs and
 * opens the browser. Each onResume then polls that ref until it reaches a final state, clears it
 * and reloads. startOver drops the pending ref and returns to the time-or-wallet choice.
 */
package ip.alexe.phantomtunnel

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import ip.alexe.phantomtunnel.databinding.ActivityPayBinding
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Buys time or tops up the wallet through a hosted checkout: GET /access/pay/catalog?country=,
 * POST /access/pay/checkout (opens its checkoutUrl in the browser), GET /access/pay/checkout?ref=
 * when the user comes back. The pending checkout's ref is kept in pref `pay_checkout_ref`.
 */
class PayActivity : AppCompatActivity() {

    lateinit var b: ActivityPayBinding
    private val prefs by lazy { getSharedPreferences("pt_prefs", MODE_PRIVATE) }

    /**
     * Starts as an empty quote and is replaced by load. It supplies the balance, the expiry, the
     * time packs and their currency.
     */
    private var quote = AccessApi.Quote()
    /**
     * Stays null before load finishes and after it fails. render then hides every choice and also
     * the not-configured banner.
     */
    private var catalog: AccessApi.PayCatalog? = null
    /** null while the user picks between time and wallet. */
    private var intentTime: Boolean? = null
    /**
     * sku, amountMinor and method start unset. render replaces each one with the first offered
     * value whenever it is not among the current options.
     */
    private var sku = ""
    private var amountMinor = 0L
    private var method: AccessApi.PayMethod? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPayBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnIntentTime.setOnClickListener { intentTime = true; render() }
        b.btnIntentWallet.setOnClickListener { intentTime = false; render() }
        b.btnPay.setOnClickListener { pay() }
        b.btnStartOver.setOnClickListener { startOver() }
        b.btnWatchAd.setOnClickListener { watchAd() }
        render()
        load()
    }

    /**
     * Runs every time the screen comes back, including after the browser checkout. With no stored
     * ref it does nothing.
     */
    override fun onResume() {
        super.onResume()
        val ref = prefs.getString("pay_checkout_ref", "") ?: ""
        if (ref.isEmpty()) return
        ResumePayWaitingStatus(this)()
        lifecycleScope.launch {
            try {
                val c = AccessApi.parseCheckout(AccessApi.Session(this@PayActivity).get("/access/pay/checkout?ref=$ref"))
                // Paid or applied counts as success, worded by the checkout's intent. Failed and
                // "canceled" are also final, and anything else means still processing.
                val done = when {
                    c.paid || c.applied -> if (c.intent == "time") R.string.pay_time_ok else R.string.pay_topup_ok
                    c.failed -> R.string.share_pay_failed
                    c.status == "canceled" -> R.string.pay_canceled
                    else -> R.string.pay_still_processing
                }
                b.textStatus.setText(done)
                // Still processing keeps the ref so the next onResume asks again. A request error
                // also keeps it.
                if (done == R.string.pay_still_processing) return@launch
                // A final state clears the ref and reloads, so the balance and expiry show the
                // result.
                prefs.edit().remove("pay_checkout_ref").apply()
                load()
            } catch (e: Exception) {
                b.textStatus.text = e.message
            }
        }
    }

    private fun load() {
        lifecycleScope.launch {
            val s = AccessApi.Session(this@PayActivity)
            try {
                quote = AccessApi.parseQuote(s.get("/config"))
                catalog = AccessApi.parsePayCatalog(s.get("/access/pay/catalog?country=${AccessApi.payCountry()}"))
            } catch (e: Exception) {
                // If either request throws, catalog becomes null while quote keeps what it had, so
                // render shows no choices. render still runs on both paths.
                catalog = null
                b.textStatus.text = e.message
            }
            render()
        }
    }

    /**
     * Recomputes all visibility from state. It runs after load, after each pick and on startOver.
     */
    private fun render() {
        val cat = catalog
        // Configured means the catalog lists at least one payment method. A null catalog counts as
        // not configured.
        val configured = !cat?.methods.isNullOrEmpty()
        // The banner shows only for a loaded catalog with no methods, not while loading and not
        // after a failed load.
        b.bannerNotConfigured.visibility = if (cat != null && !configured) View.VISIBLE else View.GONE
        b.textBalance.text = getString(R.string.pay_balance, AccessApi.formatMinor(quote.balanceMinor, quote.currency))
        b.textUntil.text = quote.validUntil?.let { getString(R.string.share_self_until, AccessApi.formatUntil(it)) }
            ?: getString(R.string.share_self_unlimited)
        val time = intentTime
        // choosing becomes true once time or wallet is picked and payment is configured. The
        // intent buttons show only before that pick.
        val choosing = time != null && configured
        b.intentGroup.visibility = if (time == null && configured) View.VISIBLE else View.GONE
        for (v in listOf(b.labelChoice, b.labelPayWith, b.methodGroup, b.btnPay)) v.visibility = if (choosing) View.VISIBLE else View.GONE
        b.packGroup.visibility = if (choosing && time == true) View.VISIBLE else View.GONE
        b.amountGroup.visibility = if (choosing && time == false) View.VISIBLE else View.GONE
        // Nothing below runs until a choice is being made with a loaded catalog.
        if (!choosing || cat == null) return
        b.labelChoice.setText(if (time == true) R.string.pay_pack else R.string.pay_amount)
        if (quote.catalog.none { it.id == sku }) sku = quote.catalog.first().id
        if (amountMinor !in cat.topupPresetsMinor) amountMinor = cat.topupPresetsMinor.first()
        if (method !in cat.methods) method = cat.methods.first()
        options(b.packGroup, quote.catalog.map { s ->
            val title = s.title(getString(R.string.share_sku_day), getString(R.string.share_sku_week), getString(R.string.share_sku_month))
            Triple("$title — ${AccessApi.formatMinor(s.priceMinor, quote.currency)}", s.id == sku) { sku = s.id }
        })
        options(b.amountGroup, cat.topupPresetsMinor.map { a ->
            Triple(AccessApi.formatMinor(a, cat.currency), a == amountMinor) { amountMinor = a }
        })
        options(b.methodGroup, cat.methods.map { m -> Triple(m.title, m == method) { method = m } })
        // Time packs are priced from the quote in the quote's currency. A top-up is the chosen
        // preset in the catalog's currency.
        val price = if (time == true) quote.find(sku).priceMinor else amountMinor
        b.btnPay.text = getString(R.string.pay_action_amount, AccessApi.formatMinor(price, if (time == true) quote.currency else cat.currency))
    }

    /** One button per option (label, chosen, pick); the chosen one is marked. */
    private fun options(group: LinearLayout, items: List<Triple<String, Boolean, () -> Unit>>) {
        // Rebuilt on every render. Each click runs pick and then render, which moves the ✓ mark to
        // the new choice.
        group.removeAllViews()
        for ((label, chosen, pick) in items) group.addView(MaterialButton(this).apply {
            text = if (chosen) "✓ $label" else label
            setOnClickListener(AccessViewClickListener({ pick(); render() }, 2))
        })
    }

    /**
     * Does nothing until both an intent and a method are set.
     */
    private fun pay() {
        val time = intentTime ?: return
        val m = method ?: return
        val s = AccessApi.Session(this)
        // Time purchases send amount 0 and are identified by sku. A top-up sends the chosen
        // preset.
        val amount = if (time) 0L else amountMinor
        val req = HostedPayRequest(
            s.token, s.base, s.skip, AccessApi.checkoutKey(time, sku, amount, m.id, m.bankCode),
            m.id, m.bankCode, time, sku, amount,
        )
        // Disabled during the request so a second tap cannot start a second checkout. finally
        // re-enables it on success or failure.
        b.btnPay.isEnabled = false
        lifecycleScope.launch {
            try {
                val body = JSONObject().put("key", req.checkoutKey).put("intent", if (req.intentTime) "time" else "wallet")
                    .put("sku", req.sku).put("amountMinor", req.amountMinor).put("method", req.method)
                    .put("bankCode", req.bankCode).put("country", AccessApi.payCountry())
                // Authorization is sent only when the session has a non-blank token.
                val headers = if (req.token.isNotBlank()) mapOf("Authorization" to "Bearer ${req.token}") else emptyMap()
                val c = AccessApi.parseCheckout(Http.postJson("${req.baseUrl}/access/pay/checkout", body, headers, req.skipVerify))
                // Stored before the browser opens, so the onResume that follows the user's return
                // finds the ref to poll.
                prefs.edit().putString("pay_checkout_ref", c.merchantRef).apply()
                HostedPayUrlOpener(this@PayActivity)(c.checkoutUrl)
                HostedPayWaitingStatus(this@PayActivity)()
            } catch (e: Exception) {
                // Falls back to the generic failure text when the message is null or blank.
                b.textStatus.text = e.message?.ifBlank { null } ?: getString(R.string.share_pay_failed)
            } finally {
                b.btnPay.isEnabled = true
            }
        }
    }

    /**
     * Dropping the ref stops onResume from polling the old checkout. Setting intentTime to null
     * brings back the time-or-wallet buttons.
     */
    private fun startOver() {
        prefs.edit().remove("pay_checkout_ref").apply()
        intentTime = null
        b.textStatus.text = ""
        render()
    }

    /** Rewarded ads exist only in the Play Store build; here PlayStore reports that. */
    private fun watchAd() {
        b.textStatus.setText(R.string.pay_ad_pending)
        lifecycleScope.launch {
            b.textStatus.text = try {
                PlayStore.ensureAdsConsent(this@PayActivity)
                // A false result from watchRewardedAd clears the status line. Any exception shows
                // its message there instead.
                if (PlayStore.watchRewardedAd(this@PayActivity)) getString(R.string.pay_watch_ad_ok) else ""
            } catch (e: Exception) {
                e.message
            }
        }
    }

    companion object {
        /**
         * Runs target; the clicked view is not used.
         */
        @JvmStatic
        fun invokeOnClick(target: () -> Unit, view: View) = target()
    }
}
