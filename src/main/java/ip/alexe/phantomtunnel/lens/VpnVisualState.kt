/*
 * Maps the tunnel's running and busy flags and its status text to one of five visual states, each
 * carrying whether flow is drawn and its animation speed.
 */
package ip.alexe.phantomtunnel.lens

// Visual state of the tunnel as the lens draws it.
enum class VpnVisualState(val flows: Boolean, val speed: Float) {
    DISCONNECTED(flows = false, speed = 0.35f),
    CONNECTING(flows = true, speed = 0.55f),
    CONNECTED(flows = true, speed = 1.0f),
    RECONNECTING(flows = true, speed = 0.45f),
    ERROR(flows = false, speed = 0.35f);

    companion object {
        /**
         * Checks run in order, so running outranks any status, and busy outranks the error mark:
         * running=false, busy=true, status "✗…" gives CONNECTING.
         */
        fun of(running: Boolean, busy: Boolean, status: String?): VpnVisualState = when {
            running -> CONNECTED
            status?.startsWith("↺") == true -> RECONNECTING
            busy -> CONNECTING
            status?.startsWith("✗") == true -> ERROR
            else -> DISCONNECTED
        }
    }
}
