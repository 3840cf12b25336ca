/*
 * Turns access-server JSON into typed quotes, pay catalogs, checkouts and store receipts, and
 * formats money and expiry times for display. Session reads the token, server address and TLS
 * setting once when it is built, and then sends GET and POST calls against that base. Callers pass
 * the returned JSONObject to one of the parse functions. The parsers do not fail on missing keys:
 * each field falls back to a default through the opt* getters, and list entries without an id are
 * dropped. checkoutKey and the product-id helpers map the same inputs to the same strings.
 */
package ip.alexe.phantomtunnel

import android.content.Context
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Parsing and formatting helpers for time purchases and wallet payments. */
object AccessApi {

    data class Sku(val id: String, val days: Int, val priceMinor: Long) {
        /**
         * Only the ids "week" and "month" get their own labels; every other id, including unknown
         * server ids, gets the day label.
         */
        fun title(day: String, week: String, month: String): String = when (id) {
            "week" -> week
            "month" -> month
            else -> day
        }
    }

    data class Quote(
        val canShare: Boolean = false,
        val currency: String = "EUR",
        val balanceMinor: Long = 0,
        val walletReady: Boolean = false,
        val skus: List<Sku> = defaultSkus,
        val validUntil: String? = null,
    ) {
        /**
         * This covers a Quote built directly with an empty skus list, so catalog is never empty
         * and find's first() cannot throw.
         */
        val catalog: List<Sku> get() = if (skus.isEmpty()) defaultSkus else skus
        /** True when no SKU in the catalog has a positive price. */
        val isFree: Boolean get() = catalog.all { it.priceMinor <= 0L }
        /**
         * An unknown id quietly resolves to the first catalog entry instead of failing. Ids are
         * compared exactly, so callers must pass lowercase ids, since parseQuote stores them that
         * way.
         */
        fun find(id: String): Sku = catalog.find { it.id == id } ?: catalog.first()
    }

    /** Fallback catalog used when the share block did not
     *  contain any usable `skus` entry. */
    val defaultSkus: List<Sku> = listOf(
        Sku("day", 1, 0),
        Sku("week", 7, 0),
        Sku("month", 30, 0),
    )

    /** Payment method entry from the pay catalog. */
    data class PayMethod(
        val id: String,
        val kind: String,
        val title: String,
        val bankCode: String,
    )

    /**
     * The default presets of 500, 1000 and 2000 line up with the amounts that playTopupProductId
     * distinguishes.
     */
    data class PayCatalog(
        val currency: String = "EUR",
        val topupPresetsMinor: List<Long> = listOf(500, 1000, 2000),
        val methods: List<PayMethod> = emptyList(),
    )

    data class Checkout(
        val merchantRef: String,
        val checkoutUrl: String,
        val status: String,
        val paid: Boolean,
        val applied: Boolean,
        val failed: Boolean,
        val sku: String,
        val intent: String,
        val validUntil: String?,
    )

    data class PlayReceipt(
        val domainRef: String,
        val validUntil: String?,
        val alreadyApplied: Boolean,
        val balanceMinor: Long,
    )

    /** The stored session's auth base, Bearer header and TLS choice, as ShareAccessActivity builds them;
     *  calls under /access/ are signed by Http. Non-2xx answers throw Http.HttpException. */
    class Session(ctx: Context) {
        private val prefs = ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)!!
        val token = SecurePrefs.getString(ctx, "active_token")
        // Missing preference values become empty strings before the auth base URL is built.
        val base = SessionAuth.authBaseUrl(prefs.getString("server", "") ?: "", prefs.getString("auth_proxy_port", "") ?: "")
        val skip = Dist.tlsSkip(prefs)
        // With a blank token, no Authorization header is sent at all, rather than an empty Bearer
        // value.
        val headers = if (token.isNotBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()

        suspend fun get(path: String): JSONObject {
            val (code, body) = Http.getRaw(base + path, headers, skip)
            // A non-JSON body becomes an empty object, so a failed call still throws HttpException
            // (with an empty message) rather than a JSON parse error.
            val j = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            if (code !in 200..299) throw Http.HttpException(code, j.optString("error"))
            return j
        }

        // Unlike get, the status check here is left to Http.postJson.
        suspend fun post(path: String, body: JSONObject): JSONObject = Http.postJson(base + path, body, headers, skip)
    }

    fun parsePayCatalog(json: JSONObject): PayCatalog {
        val methodsArr = json.optJSONArray("methods")
        val methods = mutableListOf<PayMethod>()
        if (methodsArr != null) {
            for (m in 0 until methodsArr.length()) {
                // Non-object entries and blank ids are skipped, and a missing title falls back to
                // the id.
                val o = methodsArr.optJSONObject(m) ?: continue
                val id = o.optString("id", "").trim()
                if (id.isEmpty()) continue
                methods.add(
                    PayMethod(
                        id = id,
                        kind = o.optString("kind", ""),
                        title = o.optString("title", id),
                        bankCode = o.optString("bankCode", ""),
                    )
                )
            }
        }
        val presets = mutableListOf<Long>()
        val arr = json.optJSONArray("topupPresetsMinor")
        if (arr != null) {
            // optLong yields 0 for an element that is not numeric, and that 0 is kept as a preset.
            for (k in 0 until arr.length()) presets.add(arr.optLong(k))
        }
        return PayCatalog(
            currency = json.optString("currency", "EUR").ifBlank { "EUR" },
            topupPresetsMinor = presets.ifEmpty { listOf(500L, 1000L, 2000L) },
            methods = methods,
        )
    }

    fun parseCheckout(json: JSONObject): Checkout = Checkout(
        merchantRef = json.optString("merchantRef", ""),
        checkoutUrl = json.optString("checkoutUrl", ""),
        status = json.optString("status", ""),
        paid = json.optBoolean("paid", false),
        applied = json.optBoolean("applied", false),
        failed = json.optBoolean("failed", false),
        sku = json.optString("sku", ""),
        intent = json.optString("intent", "").trim().lowercase(),
        validUntil = json.optString("validUntil", "").trim().ifEmpty { null },
    )

    fun parsePlayReceipt(json: JSONObject): PlayReceipt = PlayReceipt(
        domainRef = json.optString("domainRef", ""),
        validUntil = json.optString("validUntil", "").trim().ifEmpty { null },
        alreadyApplied = json.optBoolean("alreadyApplied", false),
        balanceMinor = json.optLong("balanceMinor", 0),
    )

    /** Pull the `share` block out of a config response. Returns a
     *  default `Quote` if the block is absent. */
    fun parseQuote(configJson: JSONObject): Quote {
        // A missing share block gives a default Quote, whose catalog is defaultSkus with every
        // price at 0, so isFree is true.
        val share = configJson.optJSONObject("share") ?: return Quote()

        val canShare = share.optBoolean("can_share", false)
        val currency = share.optString("currency", "EUR").ifBlank { "EUR" }
        val balanceMinor = share.optLong("balance_minor", 0)
        val walletReady = share.optBoolean("wallet_ready", false)

        val skus = mutableListOf<Sku>()
        val arr = share.optJSONArray("skus")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Ids are lowercased so that they match the "week" and "month" checks in title and
                // playSkuProductId. A SKU missing days or price_minor gets 1 day and price 0.
                val id = o.optString("id", "").trim().lowercase()
                if (id.isEmpty()) continue
                skus.add(Sku(id, o.optInt("days", 1), o.optLong("price_minor", 0)))
            }
        }
        // A blank or missing valid_until becomes null, so callers only need to test for null.
        val validUntil = share.optString("valid_until", "").trim().ifEmpty { null }

        return Quote(
            canShare = canShare,
            currency = currency,
            balanceMinor = balanceMinor,
            walletReady = walletReady,
            skus = skus.ifEmpty { defaultSkus },
            validUntil = validUntil,
        )
    }

    /** Normalised device country; anything outside the allow-list
     *  falls back to "EE". */
    fun payCountry(localeCountry: String = Locale.getDefault().country): String {
        // Locale.ROOT keeps case mapping independent of the device language. For example, " lv "
        // becomes "LV", while "DE" becomes "EE".
        val iso = localeCountry.trim().uppercase(Locale.ROOT)
        val allowed = setOf("EE", "LV", "LT", "FI", "PL")
        return if (iso in allowed) iso else "EE"
    }

    /** Google Play product id for a time SKU. */
    fun playSkuProductId(sku: String): String = when (sku.trim().lowercase(Locale.ROOT)) {
        "week" -> "phantom_vpn_week"
        "month" -> "phantom_vpn_month"
        else -> "phantom_vpn_day"
    }

    /**
     * Only 500 and 2000 have their own products; 1000 and every other amount map to the 10
     * product.
     */
    fun playTopupProductId(amountMinor: Long): String = when (amountMinor) {
        500L -> "phantom_wallet_5"
        2000L -> "phantom_wallet_20"
        else -> "phantom_wallet_10"
    }

    /** Key identifying a checkout: time purchases by SKU, wallet
     *  top-ups by amount. The bank code only counts for "bank". */
    fun checkoutKey(
        isTime: Boolean,
        sku: String,
        amountMinor: Long,
        method: String,
        bankCode: String,
    ): String {
        // For example, (true, "week", 999, " Bank ", " X ") gives "time|week|0|bank|X", so the
        // amount is ignored for time purchases. (false, "week", 1000, "card", "B") gives
        // "wallet||1000|card|", so the SKU is ignored and the bank code is dropped for non-bank
        // methods.
        val methodId = method.trim().lowercase(Locale.ROOT)
        val bank = when (methodId) {
            "bank" -> bankCode.trim()
            else -> ""
        }
        if (isTime) {
            return "time|$sku|0|$methodId|$bank"
        }
        return "wallet||$amountMinor|$methodId|$bank"
    }

    /**
     * The amount is divided as a Double and formatted in the default locale, so 1234 with "EUR"
     * prints "12.34 EUR", or "12,34 EUR" in locales that use a comma.
     */
    fun formatMinor(minor: Long, currency: String): String =
        String.format("%.2f %s", minor.toDouble() / 100.0, currency)

    fun formatUntil(iso: String): String {
        // Show a localized date+time; fall back to the raw string
        // if parsing fails.
        return try {
            // Instant.parse accepts only ISO-8601 instant text; anything else throws and is caught
            // below.
            val instant = Instant.parse(iso)
            val fmt = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withZone(ZoneId.systemDefault())
            // The instant is shown in the device's current time zone using the locale's medium
            // date-time style.
            fmt.format(instant)
        } catch (_: Exception) {
            iso
        }
    }
}
