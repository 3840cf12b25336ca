package ip.alexe.phantomtunnel

/** Checks whether the stored token has expired. */
private suspend fun isStoredTokenExpired(
    activity: LoginActivity,
    storedToken: String,
): Boolean {
    return activity.storedTokenIsExpired(storedToken)
}
