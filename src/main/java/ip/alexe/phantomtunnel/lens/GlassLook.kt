/*
 * Derives from one glass colour the glow and body brushes for a panel, placing them by the given
 * lens geometry; every value is computed once at construction.
 */
package ip.alexe.phantomtunnel.lens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Everything derived from one [glass] colour: the panel body, the
 * backlight behind it, and [bright], the glass pushed toward a
 * reference colour.
 */
internal class GlassLook(
    val glass: Color,
    reference: Color,
    lens: Hourglass,
    radius: Float,
) {
    val bright: Color = lerp(glass, reference, 0.45f)

    /**
     * Glow centred on lens.waist that fades from 0.26 alpha to clear at 62% of radius.
     */
    val backlight: Brush = Brush.radialGradient(
        0.0f to glass.copy(alpha = 0.26f),
        1.0f to glass.copy(alpha = 0.0f),
        center = lens.waist,
        radius = radius * 0.62f
    )

    /**
     * Symmetric across lens.left to lens.right: 0.34 alpha at both edges, thinning to 0.03 in the
     * middle.
     */
    val body: Brush = Brush.horizontalGradient(
        0.0f to glass.copy(alpha = 0.34f),
        0.22f to glass.copy(alpha = 0.08f),
        0.5f to glass.copy(alpha = 0.03f),
        0.78f to glass.copy(alpha = 0.08f),
        1.0f to glass.copy(alpha = 0.34f),
        startX = lens.left,
        endX = lens.right
    )
}
