package ip.alexe.phantomtunnel.lens

import androidx.compose.ui.graphics.Color

/**
 * Named colours of the lens, and the packet hues.
 */
class LensPalette(
    val panel: Color,
    val title: Color,
    val label: Color,
    val received: Color,
    val sent: Color,
    val track: Color,
    val border: Color,
    val menu: Color,
    val danger: Color,
    val error: Color,
    val idle: Color,
    val glass: Color,
    val lift: Color,
    val ray: Color,
    val hues: List<Color>,
) {
    /**
     * The hue at index [hue], wrapping around the list in both directions,
     * so any integer picks a colour.
     */
    fun hue(hue: Int): Color = hues[Math.floorMod(hue, hues.size)]
}
