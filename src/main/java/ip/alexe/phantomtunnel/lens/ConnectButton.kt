/*
 * Draws a full-width pill button whose look follows three modes: connect, disconnect and cancel.
 * Two animated fractions, toDark and dim, move between 0 and 1 as the mode changes and feed every
 * colour blend, so changes between modes cross-fade instead of jumping. Drawing is layered in
 * drawBehind: a base gradient, a sweeping highlight in cancel mode, a rose-amber outline in
 * disconnect mode, and a top sheen. Press state comes from one shared interaction source and
 * shrinks the button slightly while it is held.
 */
package ip.alexe.phantomtunnel.lens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ip.alexe.phantomtunnel.R

private val BLUE = Color(0xFF4F8BFF)

private val CYAN = Color(0xFF22D3EE)

private val ROSE = Color(0xFFF43F5E)

private val AMBER = Color(0xFFFB923C)

private val NAVY = Color(0xFF0B1530)

@Composable
fun ConnectButton(mode: ConnectMode, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The panel colour is the target that the gradient darkens toward in disconnect mode, and its
    // luminance picks the opacity used in cancel mode.
    val palette = lensPalette()
    val panel = palette.panel

    // Reaches 1 over 450 ms in DISCONNECT and returns to 0 otherwise; the values in between blend
    // the colours, outline and sheen.
    val toDark by animateFloatAsState(if (mode == ConnectMode.DISCONNECT) 1.0f else 0.0f, tween(450), label = "dark")
    val dim by animateFloatAsState(if (mode == ConnectMode.CANCEL) 1.0f else 0.0f, tween(300), label = "dim")

    // Remembered so the same source survives recomposition; clickable writes presses into it and
    // collectIsPressedAsState reads them back.
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()

    val pressScale by animateFloatAsState(if (pressed) 0.97f else 1.0f, tween(120), label = "press")

    // Highlight position sweeping across the button while cancelling
    val sweep: State<Float>? = if (mode == ConnectMode.CANCEL) {
        // Runs from -0.4 to 1.4 so the band starts and ends fully off the button: at -0.4 with a
        // half-width of 0.18 it spans -0.58 to -0.22 of the width.
        rememberInfiniteTransition().animateFloat(
            -0.4f,
            1.4f,
            infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart)
        )
    } else {
        // A null value makes drawBehind skip the highlight, so it stops as soon as the mode leaves
        // CANCEL.
        null
    }

    val shape = RoundedCornerShape(28.dp)

    // Dark panels (luminance below 0.5) keep the cancel gradient opaque, while light panels get
    // 0.85 alpha.
    val colorMix = if (panel.luminance() < 0.5f) 1.0f else 0.85f

    // Dark blending comes first, and dim then overrides it: with toDark = 1 and dim = 0 the colour
    // is the panel, and with dim = 1 it is BLUE at colorMix alpha whatever toDark is.
    val start = lerp(lerp(BLUE, panel, toDark), BLUE.copy(alpha = colorMix), dim)
    val end = lerp(lerp(CYAN, panel, toDark), CYAN.copy(alpha = colorMix), dim)
    val glow = lerp(CYAN, ROSE, toDark)
    val icon = lerp(NAVY, palette.danger, toDark)

    // Padding comes before scale and shadow so both act on the inset area, and shadow comes before
    // clip so the shadow is drawn outside the clipped shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .scale(pressScale)
            .shadow(if (toDark > 0.5f) 10.dp else 16.dp, shape, ambientColor = glow, spotColor = glow)
            .clip(shape)
            .drawBehind {
                drawRect(Brush.horizontalGradient(listOf(start, end)))

                // Peak alpha is dim × 0.32 at the band centre; the 0.01 threshold skips drawing
                // while dim has barely started to fade in.
                if (sweep != null && dim > 0.01f) {
                    // For a width of 300 px with sweep = 0.5, cx = 150 and hw = 54, so the band
                    // covers 96 to 204.
                    val cx = sweep.value * size.width
                    val hw = size.width * 0.18f
                    drawRect(
                        Brush.horizontalGradient(
                            0.0f to Color.White.copy(alpha = 0.0f),
                            0.5f to Color.White.copy(alpha = dim * 0.32f),
                            1.0f to Color.White.copy(alpha = 0.0f),
                            startX = cx - hw,
                            endX = cx + hw
                        )
                    )
                }

                // Gradient outline fading in towards the disconnect state
                if (toDark > 0.01f) {
                    // Insetting by half the stroke keeps the whole line inside the clip; with a
                    // height of 56 dp, height / 2 equals the 28 dp corner of the shape.
                    val stroke = 1.5.dp.toPx()
                    drawRoundRect(
                        brush = Brush.horizontalGradient(listOf(ROSE.copy(alpha = toDark), AMBER.copy(alpha = toDark))),
                        topLeft = Offset(stroke / 2.0f, stroke / 2.0f),
                        size = Size(size.width - stroke, size.height - stroke),
                        cornerRadius = CornerRadius(size.height / 2.0f),
                        style = Stroke(width = stroke)
                    )
                }

                // White sheen over the top half that fades out as toDark approaches 1.
                drawRect(
                    Brush.verticalGradient(
                        0.0f to Color.White.copy(alpha = (1.0f - toDark) * 0.16f),
                        0.5f to Color.Transparent
                    )
                )
            }
            .clickable(
                interactionSource = interactions,
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .height(56.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only CONNECT uses ic_power; DISCONNECT and CANCEL share ic_close. The icon and the label
        // share the same animated tint.
        Image(
            painter = painterResource(if (mode == ConnectMode.CONNECT) R.drawable.ic_power else R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(icon)
        )
        Spacer(Modifier.width(10.dp))
        BasicText(
            text = label,
            style = TextStyle(
                color = icon,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.3.sp
            )
        )
    }
}

@Composable
@Preview
private fun PreviewDisconnect() = ConnectButton(ConnectMode.DISCONNECT, "Disconnect", {})

@Composable
@Preview
private fun PreviewConnect() = ConnectButton(ConnectMode.CONNECT, "Connect", {})

@Composable
@Preview
private fun PreviewCancel() = ConnectButton(ConnectMode.CANCEL, "Cancel", {})
