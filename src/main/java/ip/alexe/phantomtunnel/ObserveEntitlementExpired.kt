/*
 * On each true expiry flag from the service, consumes it and has the activity offer payment, while
 * false values do nothing.
 */
package ip.alexe.phantomtunnel

internal suspend fun observeEntitlementExpired(svc: VpnTunnelService, activity: MainActivity) {
    svc.entitlementExpired.collect { expired ->
        if (expired) {
            svc.consumeEntitlementExpired()
            activity.offerPay()
        }
    }
}
