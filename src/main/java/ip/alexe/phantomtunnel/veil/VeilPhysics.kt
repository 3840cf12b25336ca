package ip.alexe.phantomtunnel.veil

/**
 * VeilPhysics — the motion constants, kept apart from the engine so they can
 * be replaced without touching the math.
 *
 * Each value is the omega (inverse response time) of a critically damped
 * spring: [drag] for following the finger, [settle] for snapping back,
 * [cover] for covering and revealing, [bulge] for the stretch and [light]
 * for the finger light.
 */
data class VeilPhysics(
    val drag: Float = VeilMotion.OMEGA_DRAG,
    val settle: Float = VeilMotion.OMEGA_SETTLE,
    val cover: Float = VeilMotion.OMEGA_COVER,
    val bulge: Float = VeilMotion.OMEGA_BULGE,
    val light: Float = VeilMotion.OMEGA_LIGHT,
)
