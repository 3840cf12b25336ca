package ip.alexe.phantomtunnel

/**
 * Parameters for one hosted payment.
 */
data class HostedPayRequest(
    val token: String,
    val baseUrl: String,
    val skipVerify: Boolean,
    val checkoutKey: String,
    val method: String,
    val bankCode: String,
    val intentTime: Boolean,
    val sku: String,
    val amountMinor: Long,
)
