package ip.alexe.phantomtunnel

import android.content.SharedPreferences

/** Per-build distribution profile: ad-domain bypass list and TLS preference. */
object Dist {

    // ---- Ad-domain split ------
    val PLAY_AD_BYPASS: List<String> = listOf(
        "googleads.g.doubleclick.net",
        "pagead2.googlesyndication.com",
        "googlesyndication.com",
        "googleadservices.com",
        "ad.doubleclick.net",
        "adservice.google.com",
        "tpc.googlesyndication.com",
        "www.googletagservices.com",
        "fundingchoicesmessages.google.com",
        "www.gstatic.com",
    )

    /** User ad-list entries, normalized to hosts and de-duplicated. */
    fun bypassDomains(userAdDomains: Collection<String>?): List<String> {
        // LinkedHashSet drops duplicates but keeps first-seen order, e.g. ["a.com", "a.com",
        // "b.com"] gives [a.com, b.com].
        val set = LinkedHashSet<String>()
        // Entries that host() maps to "" are skipped; a null collection yields an empty list.
        userAdDomains?.forEach { raw -> BypassProfiles.host(raw).takeIf { it.isNotEmpty() }?.let { set += it } }
        return set.toList()
    }

    /** Whether TLS certificate checks are skipped (`tls_skip` pref). */
    fun tlsSkip(prefs: SharedPreferences): Boolean = prefs.getBoolean("tls_skip", false)
}
