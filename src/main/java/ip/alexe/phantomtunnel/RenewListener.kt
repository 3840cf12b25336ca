package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.TokenRenewalListener
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Keeps the renewed token for the session and persists it in the service scope.
class RenewListener(
    private val renewedToken: Ref.ObjectRef<String?>,
    private val service: VpnTunnelService
) : TokenRenewalListener {
    override fun onTokenRenewed(token: String) {
        renewedToken.element = token
        // The token is stored before the launch, so it is visible at once; prefs and lastConfig
        // update later, and a null lastConfig stays null.
        service.serviceScope.launch {
            SecurePrefs.putString(service, "active_token", token)
            service.lastConfig = service.lastConfig?.copy(token = token)
        }
    }
}
