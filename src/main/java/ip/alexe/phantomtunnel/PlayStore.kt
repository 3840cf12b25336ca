package ip.alexe.phantomtunnel

import android.app.Activity

/**
 * Play-only features for a build without Play services: buying and rewarded ads throw,
 * consent and consumption do nothing, and no purchase is ever pending.
 */
object PlayStore {
    /** Gather consent for the rewarded ad before [watchRewardedAd] shows it (no-op here). */
    suspend fun ensureAdsConsent(@Suppress("UNUSED_PARAMETER") activity: Activity) {}

    /** Watch a rewarded ad to completion; `true` when it was earned. Not available here. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun watchRewardedAd(activity: Activity): Boolean =
        error("Rewarded ads are only in the Play Store build")

    /** Map a SKU to its product id / a GB amount to its top-up product id. */
    fun skuProductId(sku: String): String? = AccessApi.playSkuProductId(sku)
    /**
     * Unlike buying, these lookups still work in this build. They delegate to AccessApi and pass
     * its nullable result through unchanged.
     */
    fun topupProductId(gb: Long): String? = AccessApi.playTopupProductId(gb)

    /** Launch the Play purchase flow. Not available here. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun buy(activity: Activity, sku: String): Any = error("Play Billing is only in the Play Store build")

    /** Consume a credited purchase (no-op here). */
    @Suppress("UNUSED_PARAMETER")
    suspend fun consume(activity: Activity, sku: String) {}

    /** Purchases still awaiting consumption (none here). */
    @Suppress("UNUSED_PARAMETER")
    suspend fun unconsumed(activity: Activity): List<Any> = emptyList()
}
