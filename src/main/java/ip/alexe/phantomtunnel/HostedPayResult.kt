package ip.alexe.phantomtunnel

/** Result of a hosted payment. */
data class HostedPayResult(val intent: String, val validUntil: String?)
