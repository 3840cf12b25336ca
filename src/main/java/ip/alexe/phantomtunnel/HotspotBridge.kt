/*
 * Connects the tunnel to hotspot routing. applyIfEnabled reads the shared "pt_prefs" store and
 * hands a tunnel interface and a saved access-point interface to HotspotRouter only when routing
 * is switched on, an AP name is stored and the gateway address is non-blank. Disabling and opening
 * the settings screen are passed straight through.
 */
package ip.alexe.phantomtunnel

import android.app.Activity
import android.content.Context
import android.content.Intent
import ip.alexe.phantomtunnel.hotspotroute.HotspotRouteActivity
import ip.alexe.phantomtunnel.hotspotroute.HotspotRouter
import ip.alexe.phantomtunnel.veil.Veil

/**
 * Glue between the tunnel and the hotspot route feature.
 */
object HotspotBridge {
    /** Apply the saved route if (a) the user has it turned on, (b) a TUN interface exists. */
    fun applyIfEnabled(context: Context, gatewayIp: String) {
        val prefs = context.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("hotspot_route_enabled", false)) return
        val ap = prefs.getString("hotspot_route_ap_iface", "").orEmpty()
        if (ap.isBlank() || gatewayIp.isBlank()) return
        // If no tunnel interface matches the gateway address, the method returns quietly and
        // routing is left unchanged.
        val tun = HotspotRouter.findTunInterface(gatewayIp) ?: return
        HotspotRouter.enable(context, tun, ap)
    }

    fun disable(context: Context) {
        HotspotRouter.disable(context)
    }

    fun openSettings(activity: Activity) {
        Veil.startActivity(
            activity,
            Intent(activity, HotspotRouteActivity::class.java),
        )
    }
}
