package ip.alexe.phantomtunnel

/** GET the pairing URL. */
suspend fun Http.getWithStatus(
    url: String,
    skipVerify: Boolean,
): Pair<Int, String> {
    return Http.getRaw(url, emptyMap(), skipVerify)
}
