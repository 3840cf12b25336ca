/*
 * Lets a signed-in user buy invite codes for others and extend their own access against the auth
 * server. A quote loaded from /config drives the duration menu, the payment-source menu and the
 * price text; the menus are first bound from a default quote in onCreate and rebound each time
 * refreshQuote succeeds. Generating an invite posts the name, SKU, pay source and network to
 * /access/invites, and the returned token is turned into a join link that is shown as text and as
 * a QR code. Share and copy read the link and token saved by showResult. Each request is bracketed
 * by setLoading(true) and setLoading(false) in a finally block.
 */
package ip.alexe.phantomtunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivityShareAccessBinding
import ip.alexe.phantomtunnel.veil.Veil
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates invite codes via /access/invites and extends the user's own access via /access/self.
 */
class ShareAccessActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShareAccessBinding
    /**
     * Preferences read on this screen are server, auth_proxy_port, key_session, networks_json,
     * network_id and coord_url; only server is written, by generate.
     */
    private val prefs by lazy { getSharedPreferences("pt_prefs", Context.MODE_PRIVATE) }

    /**
     * Starts from AccessApi.Quote() defaults until refreshQuote replaces it; every menu, price
     * line and validity line reads from it.
     */
    private var quote = AccessApi.Quote()
    /**
     * Both selections hold wire values sent in request bodies, not display labels; the bind
     * methods reset them to the first option when the value is not offered.
     */
    private var selectedSku: String = "day"
    private var selectedPayFrom: String = "wallet"
    /** Network selection; starts as the active network and is clamped to [networks] in [bindNetworkMenu]. */
    private var selectedNetworkId: String = ""
    /**
     * These stay empty until showResult runs, so shareInvite and copyToken do nothing before an
     * invite succeeds.
     */
    private var currentLink: String = ""
    private var currentServer: String = ""
    private var currentToken: String = ""

    /**
     * The token is read from SecurePrefs on every access rather than cached, so a sign-in made
     * elsewhere is seen on the next request.
     */
    private val token: String get() = SecurePrefs.getString(this, "active_token")
    private fun skipVerify(): Boolean = Dist.tlsSkip(prefs)

    /**
     * Built from stored preferences, not the server field; generate saves the field first so a
     * newly typed server is used.
     */
    private fun baseUrl(): String =
        SessionAuth.authBaseUrl(
            prefs.getString("server", "") ?: "",
            prefs.getString("auth_proxy_port", "") ?: "",
        )

    /**
     * With a blank token no Authorization header is sent, which is the case for a key-session
     * account that passes hasAccount through key_session alone.
     */
    private fun authHeaders(): Map<String, String> {
        val t = token.takeIf { it.isNotBlank() }
        return if (t != null) mapOf("Authorization" to "Bearer $t") else emptyMap()
    }

    private fun hasAccount(): Boolean =
        token.isNotBlank() || prefs.getBoolean("key_session", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareAccessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.inputServer.setText(prefs.getString("server", ""))
        // Clearing the key listener makes these dropdown fields selectable only through their
        // menus.
        binding.inputSku.keyListener = null
        binding.inputPayFrom.keyListener = null
        binding.inputNetwork.keyListener = null
        binding.resultGroup.visibility = View.GONE

        // Bound here from the default quote so the screen is usable at once; refreshQuote rebinds
        // after loading.
        bindSkuMenu()
        bindPayFromMenu()
        bindNetworkMenu()
        renderSelf()

        binding.btnGenerate.setOnClickListener { generate() }
        binding.btnExtend.setOnClickListener { extendSelf() }
        binding.btnShare.setOnClickListener { shareInvite() }
        binding.textToken.setOnClickListener { copyToken() }
        binding.btnManage.setOnClickListener {
            Veil.startActivity(this, Intent(this, ManageAccessActivity::class.java))
        }

        // Runs on lifecycleScope, so the request is cancelled if the activity is destroyed.
        lifecycleScope.launch { refreshQuote() }
    }

    private fun skuLabel(s: AccessApi.Sku): String {
        val title = s.title(getString(R.string.share_sku_day), getString(R.string.share_sku_week), getString(R.string.share_sku_month))
        // The price suffix is added only for a positive price, so free SKUs show the bare title.
        return if (s.priceMinor > 0) "$title — ${AccessApi.formatMinor(s.priceMinor, quote.currency)}" else title
    }

    private fun skuTitle(s: AccessApi.Sku): String =
        s.title(getString(R.string.share_sku_day), getString(R.string.share_sku_week), getString(R.string.share_sku_month))

    private fun bindSkuMenu() {
        val skus = quote.catalog
        val labels = skus.map { skuLabel(it) }.toMutableList()
        binding.inputSku.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, labels))
        // Example: if selectedSku is "week" but the catalog lacks it, indexOfFirst gives -1, the
        // index becomes 0 and the first SKU is selected.
        val idx = skus.indexOfFirst { it.id == selectedSku }.takeIf { it >= 0 } ?: 0
        selectedSku = skus[idx].id
        binding.inputSku.setText(labels[idx], false)
        // pos indexes skus directly because labels were built from the same list in the same
        // order.
        binding.inputSku.setOnItemClickListener { _, _, pos, _ ->
            selectedSku = skus[pos].id
            renderQuote()
        }
    }

    /**
     * Paying from the entitlement is offered only when the quote carries a non-blank validUntil.
     */
    private fun canPayFromEntitlement(): Boolean = !quote.validUntil.isNullOrBlank()

    private fun bindPayFromMenu() {
        val allowEntitlement = canPayFromEntitlement()
        binding.layoutPayFrom.visibility = if (allowEntitlement) View.VISIBLE else View.GONE
        // With the menu hidden, the choice is forced to wallet so an earlier "entitlement" is not
        // sent.
        if (!allowEntitlement) {
            selectedPayFrom = "wallet"
            return
        }
        val values = listOf("wallet", "entitlement")
        val labels = listOf(
            getString(R.string.share_pay_wallet),
            getString(R.string.share_pay_entitlement),
        )
        binding.inputPayFrom.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, labels))
        val idx = values.indexOf(selectedPayFrom).takeIf { it >= 0 } ?: 0
        selectedPayFrom = values[idx]
        binding.inputPayFrom.setText(labels[idx], false)
        binding.inputPayFrom.setOnItemClickListener { _, _, pos, _ ->
            selectedPayFrom = values[pos]
            renderQuote()
        }
    }

    /** Networks stored in prefs as (id, name) pairs; entries without an id are skipped. */
    private fun networks(): List<Pair<String, String>> {
        // A missing key yields an empty list, and malformed JSON is caught below and also yields
        // an empty list.
        val raw = prefs.getString("networks_json", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id", "")
                if (id.isBlank()) null else (id to o.optString("name", ""))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Network menu. Shown only when the user is in two or more networks; with 0 or 1 network
     * the selection is implicit.
     */
    private fun bindNetworkMenu() {
        val nets = networks()
        // With exactly one network the menu stays hidden but is still bound below, so
        // selectedNetworkId gets that network's id.
        binding.layoutNetwork.visibility = if (nets.size > 1) View.VISIBLE else View.GONE
        if (nets.isEmpty()) {
            selectedNetworkId = prefs.getString("network_id", "") ?: ""
            return
        }
        if (selectedNetworkId.isBlank()) {
            val active = prefs.getString("network_id", "") ?: ""
            // Example: with networks a and b and network_id "b", b is chosen; with network_id "z"
            // or blank, a is chosen.
            selectedNetworkId = active.takeIf { a -> a.isNotBlank() && nets.any { it.first == a } } ?: nets[0].first
        }
        // A network with a blank name is listed by its id.
        val labels = nets.map { it.second.ifBlank { it.first } }.toMutableList()
        binding.inputNetwork.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, labels))
        val idx = nets.indexOfFirst { it.first == selectedNetworkId }.let { if (it >= 0) it else 0 }
        selectedNetworkId = nets[idx].first
        binding.inputNetwork.setText(labels[idx], false)
        // Changing the network does not re-render the quote, since the price text does not depend
        // on it.
        binding.inputNetwork.setOnItemClickListener { _, _, pos, _ -> selectedNetworkId = nets[pos].first }
    }

    private fun renderQuote() {
        val sku = quote.find(selectedSku)
        // Entitlement payment shows only the SKU title; otherwise a free quote shows the free
        // text, and a paid one shows price and wallet balance.
        if (selectedPayFrom == "entitlement") {
            binding.textQuote.text = getString(
                R.string.share_quote_entitlement,
                skuTitle(sku),
            )
            return
        }
        if (quote.isFree) {
            binding.textQuote.text = getString(R.string.share_quote_free)
            return
        }
        val price = AccessApi.formatMinor(sku.priceMinor, quote.currency)
        val bal = AccessApi.formatMinor(quote.balanceMinor, quote.currency)
        binding.textQuote.text = getString(R.string.share_quote_paid, price, bal)
    }

    private fun formatDeadline(iso: String): String = try {
        // Instant.parse needs an ISO-8601 instant such as one ending in Z; anything else,
        // including an empty string, falls to the catch and is shown unchanged.
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    } catch (_: Exception) {
        iso
    }

    private fun renderSelf() {
        val validUntil = quote.validUntil
        binding.textSelf.text = if (!validUntil.isNullOrBlank()) {
            getString(R.string.share_self_until, AccessApi.formatUntil(validUntil))
        } else {
            getString(R.string.share_self_unlimited)
        }
    }

    private suspend fun refreshQuote() {
        // Without an account no request is made; the sign-in prompt replaces the quote text.
        if (!hasAccount()) {
            binding.textQuote.text = getString(R.string.share_sign_in_required)
            renderSelf()
            return
        }
        try {
            val (code, body) = Http.getRaw("${baseUrl()}/config", authHeaders(), skipVerify())
            // Non-2xx statuses are thrown so that they reach the same catch as network and JSON
            // errors.
            if (code !in 200..299) throw Http.HttpException(code, body)
            quote = AccessApi.parseQuote(JSONObject(body))
            // The menus are rebound before renderQuote because it reads the selections that
            // binding clamps to the new catalog.
            bindSkuMenu()
            bindPayFromMenu()
            renderQuote()
            renderSelf()
        } catch (e: Exception) {
            Log.w("ShareAccess", "quote: ${e.message}")
            binding.textQuote.text = getString(R.string.share_quote_unavailable)
            renderSelf()
        }
    }

    /**
     * Inputs are disabled during a request so selections cannot change while the body is built;
     * share and manage stay enabled.
     */
    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnGenerate.isEnabled = !loading
        binding.btnExtend.isEnabled = !loading
        binding.inputSku.isEnabled = !loading
        binding.inputPayFrom.isEnabled = !loading
        binding.inputNetwork.isEnabled = !loading
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * The order is explicit selection, then the only stored network, then the active network_id,
     * which may be blank.
     */
    private fun selectedNet(): String = when {
        selectedNetworkId.isNotBlank() -> selectedNetworkId
        networks().size == 1 -> networks()[0].first
        else -> prefs.getString("network_id", "") ?: ""
    }

    private fun friendlyError(e: Exception, fallbackRes: Int = R.string.share_failed_generic): String {
        // Non-HTTP failures are mapped by exception type; fallbackRes is used only when the
        // exception has no message.
        val http = e as? Http.HttpException ?: return when (e) {
            is UnknownHostException -> getString(R.string.err_cannot_reach_admin_api)
            is SocketTimeoutException -> getString(R.string.err_connection_timed_out)
            is ConnectException -> getString(R.string.err_connection_refused)
            else -> e.message ?: getString(fallbackRes)
        }
        return when (http.code) {
            401 -> getString(R.string.share_sign_in_required)
            // The 402 wording follows the current pay-source selection.
            402 -> if (selectedPayFrom == "entitlement") {
                getString(R.string.share_insufficient_entitlement)
            } else {
                getString(R.string.share_insufficient_funds)
            }
            409 -> getString(R.string.share_no_entitlement_window)
            503 -> getString(R.string.share_billing_unavailable)
            412 -> getString(R.string.share_device_key_disabled)
            else -> http.message ?: getString(fallbackRes)
        }
    }

    private fun extendSelf() {
        val sku = quote.find(selectedSku)
        if (!hasAccount()) {
            toast(getString(R.string.share_sign_in_required))
            return
        }
        // A SKU with a blank id gets the duration prompt and no request.
        if (sku.id.isBlank()) {
            toast(getString(R.string.share_enter_duration))
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                // The pay source in this body is the literal "wallet".
                val body = JSONObject().put("sku", sku.id).put("payFrom", "wallet")
                val j = Http.postJson("${baseUrl()}/access/self", body, authHeaders(), skipVerify())
                val u = j.optString("validUntil", "")
                val timeStr = if (u.isNotBlank()) {
                    AccessApi.formatUntil(u)
                } else {
                    u
                }
                toast(getString(R.string.share_extend_ok, timeStr))
                // Reloading the quote shows the new validity and balance; refreshQuote catches its
                // own errors, so it cannot turn this success into a failure toast.
                refreshQuote()
            } catch (e: Exception) {
                Log.e("ShareAccess", "extend failed", e)
                toast(friendlyError(e, R.string.share_extend_failed))
            } finally {
                // The finally block re-enables the inputs after success, failure or an error
                // raised by refreshQuote.
                setLoading(false)
            }
        }
    }

    private fun generate() {
        val server = binding.inputServer.text?.toString()?.trim().orEmpty()
        val name = binding.inputName.text?.toString()?.trim().orEmpty()
        val sku = quote.find(selectedSku)

        if (!hasAccount()) {
            toast(getString(R.string.share_sign_in_required)); return
        }
        if (server.isEmpty()) {
            toast(getString(R.string.share_enter_server)); return
        }
        if (name.isEmpty()) {
            // A missing name is flagged on the field itself, while the other checks use toasts.
            binding.layoutName.error = getString(R.string.share_enter_name); binding.inputName.requestFocus(); return
        }
        binding.layoutName.error = null
        if (sku.id.isBlank()) {
            toast(getString(R.string.share_enter_duration)); return
        }
        // Saved before the request so baseUrl, built from preferences, targets the server just
        // typed.
        prefs.edit().putString("server", server).apply()

        renderQuote()
        setLoading(true)
        lifecycleScope.launch {
            try {
                val body = JSONObject().put("name", name).put("sku", sku.id).put("payFrom", selectedPayFrom)
                val net = selectedNet()
                // networkId is sent only when selectedNet yields a non-blank id.
                if (net.isNotBlank()) body.put("networkId", net)
                val j = Http.postJson("${baseUrl()}/access/invites", body, authHeaders(), skipVerify())
                val token = j.optString("token", "")
                // A 2xx response without a token is treated as a failure; friendlyError then shows
                // this exception's message.
                if (token.isBlank()) throw Exception("no token in response")
                val authPort = prefs.getString("auth_proxy_port", "") ?: ""
                // The join link uses the server field combined with the stored auth port, not
                // baseUrl.
                val joinServer = SessionAuth.joinHost(server, authPort)
                val expires = j.optString("expiresAt", "")
                showResult(token, joinServer, name, expires)
                refreshQuote()
            } catch (e: Exception) {
                Log.e("ShareAccess", "generate failed", e)
                toast(friendlyError(e))
            } finally {
                setLoading(false)
            }
        }
    }

    private fun showResult(tok: String, server: String, name: String, expiresAt: String) {
        val net = selectedNet()
        val coord = prefs.getString("coord_url", "") ?: ""
        // URLEncoder applies form encoding, so spaces in the name become plus signs.
        fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
        currentLink = buildString {
            append("phantomtunnel://join?token=${enc(tok)}&server=${enc(server)}&name=${enc(name)}")
            // The network and coord parameters are added only when non-blank.
            if (net.isNotBlank()) append("&network=${enc(net)}")
            if (coord.isNotBlank()) append("&coord=${enc(coord)}")
        }
        currentServer = server
        currentToken = tok
        binding.textToken.text = groupToken(tok)
        binding.textDeadline.text = getString(
            R.string.share_redeem_before,
            formatDeadline(expiresAt),
        )
        // The QR code encodes the same link that shareInvite appends to its message.
        binding.imgQr.setImageBitmap(QrCode.encode(currentLink))
        binding.resultGroup.visibility = View.VISIBLE
    }

    /** Splits long tokens into two lines for display. */
    private fun groupToken(raw: String): String =
        if (raw.length >= 16) {
            // Example: a 17-character token gives half = 9, so chunked yields lines of 9 and 8;
            // tokens of 16 or more characters always split into exactly two lines.
            val half = (raw.length + 1) / 2
            raw.chunked(half).joinToString("\n")
        } else {
            raw
        }

    /** Opens the share sheet with a ready-made message. */
    private fun shareInvite() {
        if (currentLink.isEmpty()) return
        val text = buildString {
            append(getString(R.string.share_invite_message_primary, currentServer, currentToken))
            append("\n\n")
            append(getString(R.string.share_invite_message_alt, currentServer, currentToken))
            append("\n\n")
            append(currentLink)
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_invite_subject))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser shows the system share sheet every time, with the subject string as its
        // title.
        startActivity(Intent.createChooser(send, getString(R.string.share_invite_subject)))
    }

    private fun copyToken() {
        if (currentToken.isEmpty()) return
        val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The raw token is copied, not the two-line display form.
        cb.setPrimaryClip(ClipData.newPlainText("invite", currentToken))
        toast(getString(R.string.share_code_copied))
    }
}
