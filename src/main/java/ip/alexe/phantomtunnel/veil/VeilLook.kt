package ip.alexe.phantomtunnel.veil

import androidx.compose.runtime.Immutable

/**
 * The cloth's visual character.
 */

@Immutable
data class VeilLook(
    val hemWave: Float = 1f, // fold hem relief
    val folds: Float = 1f, // slack-belly billow depth
    val grain: Float = 1f, // fabric weave noise
    val specular: Float = 1f, // moving fabric sheen
    // Glossy band strength; 0 = none.
    val sheen: Float = 0f,
    val edgeWidthDp: Float = 1f, // rim light sharpness
    val parallax: Boolean = true,
)
