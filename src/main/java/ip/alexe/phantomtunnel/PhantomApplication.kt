package ip.alexe.phantomtunnel

import android.app.Application
import ip.alexe.phantomtunnel.veil.Veil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * onCreate runs once per process, before any activity or service starts.
 */
class PhantomApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EdgeToEdge.register(this)
        TvUi.register(this)
        // Refresh the bootstrap data in the background.
        CoroutineScope(Dispatchers.IO).launch { Bootstrap.refresh(this@PhantomApplication) }
        Veil.install(this)
        // Settings shows UdpCompatStatus.text before the first UDP compatibility update.
        UdpCompatibility.context = this
        BypassProfileSync.start(this)
        // Requests identify themselves by the device key.
        Http.identityProvider = { DeviceIdentity.keyHex(this) }
        SelfRevokeQueue.deliver(this)
    }
}
