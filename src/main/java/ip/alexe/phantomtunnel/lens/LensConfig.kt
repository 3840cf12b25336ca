package ip.alexe.phantomtunnel.lens

/**
 * Hourglass needs lensTop below lensBottom and rimHalfWidth above waistHalfWidth; otherwise the
 * flanks invert. Width fields scale by panel width, and top and bottom by panel height.
 */
data class LensConfig(
    val maxParticles: Int = 6,

    val travelSeconds: ClosedFloatingPointRange<Float> = 5.6f..6.8f,
    val releaseEvery: ClosedFloatingPointRange<Float> = 1.1f..1.5f,

    val lanesOut: List<Float> = listOf(0.19f, 0.28f),
    val lanesIn: List<Float> = listOf(0.42f, 0.51f),
    val directLane: Float = 0.15f,
    val directLift: Float = 0.065f,
    val directSpread: Float = 0.22f,
    val laneJitter: Float = 0.015f,

    val alphaRange: ClosedFloatingPointRange<Float> = 0.80f..0.95f,
    val aspect: Float = 1.45f,

    /** Funnel top, as a fraction of the panel height. */
    val lensTop: Float = 0.10f,
    /** Funnel tip, as a fraction of the panel height. */
    val lensBottom: Float = 0.60f,
    val figuresAt: Float = 0.665f,
    val figuresGap: Float = 0.065f,
    val chartTop: Float = 0.79f,
    /** Funnel center, as a fraction of the width. */
    val lensCenter: Float = 0.5f,
    val lensHalfWidth: Float = 0.10f,
    val waistPull: Float = 0.3f,
    val flipWidth: Float = 0.012f,
    /** Rim half-width of the body silhouette. */
    val rimHalfWidth: Float = 0.085f,
    /** Half-width at the waist. */
    val waistHalfWidth: Float = 0.028f,
    val edgeOverrun: Float = 0.10f,
    val edgeFade: Float = 0.12f,

    val speedEaseSeconds: Float = 0.6f,
    val fadeSeconds: Float = 0.5f,
)
