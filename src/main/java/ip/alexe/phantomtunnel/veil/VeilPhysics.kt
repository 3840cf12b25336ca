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
    val drag: Float = 34f,
    val settle: Float = 11f,
    val cover: Float = 9.5f,
    val bulge: Float = 18f,
    val light: Float = 14f,
)
