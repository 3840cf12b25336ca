package ip.alexe.phantomtunnel.lens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import ip.alexe.phantomtunnel.R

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

/** Builds the palette from colour resources; arguments follow the constructor's parameter order. */
@Composable
fun lensPalette(): LensPalette = LensPalette(
    colorResource(R.color.panel_bg),
    colorResource(R.color.panel_title),
    colorResource(R.color.panel_label),
    colorResource(R.color.panel_in),
    colorResource(R.color.panel_out),
    colorResource(R.color.panel_track),
    colorResource(R.color.card_stroke),
    colorResource(R.color.card_surface),
    colorResource(R.color.panel_danger),
    colorResource(R.color.disconnect),
    colorResource(R.color.status_idle),
    colorResource(R.color.lens_glass),
    colorResource(R.color.lens_lift),
    colorResource(R.color.lens_ray),
    listOf(
        colorResource(R.color.lens_hue_blue),
        colorResource(R.color.lens_hue_green),
        colorResource(R.color.lens_hue_violet),
        colorResource(R.color.lens_hue_orange),
        colorResource(R.color.lens_hue_cyan),
    ),
)
