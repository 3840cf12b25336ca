/*
 * Bundles a list of sites and a list of flows into one value, both empty by default.
 */
package ip.alexe.phantomtunnel

data class UsageSnapshot(
    val sites: List<UsageSite> = emptyList(),
    val flows: List<UsageFlow> = emptyList(),
)
