/*
 * Forwards each emitted update offer, including null, straight to the activity's banner rendering.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveUpdateBannerCollector(private val activity: MainActivity) : FlowCollector<UpdateStatus.Offer?> {
    override suspend fun emit(offer: UpdateStatus.Offer?) = activity.renderUpdateBanner(offer)
}
