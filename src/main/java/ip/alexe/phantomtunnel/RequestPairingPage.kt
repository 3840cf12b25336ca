package ip.alexe.phantomtunnel

/** GET the pairing URL. */
private suspend fun requestPairingPage(
    url: String,
    activity: LoginActivity,
): Pair<String, Int> {
    return Http.getRaw(url, emptyMap(), activity.authTlsSkipVerify())
}
