package ip.alexe.phantomtunnel.lens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The hero block — one self-contained block that owns its charge animation and light rays:
 *
 *   the traffic lens with its charge beams → the connect button.
 */
@Composable
fun VpnHero(
    state: VpnVisualState,
    feed: TrafficFeed?,
    reduceMotion: Boolean,
    feedVersion: Int,
    path: LensPath?,
    mode: ConnectMode,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    spoken: String? = null,
    config: LensConfig = LensConfig(),
) {
    val colors = lensPalette()
    // The charge: 0 = disconnected · 0.45 = connecting · 1 = connected.
    val target = when (state) {
        VpnVisualState.CONNECTED -> 1f
        VpnVisualState.CONNECTING, VpnVisualState.RECONNECTING -> 0.45f
        VpnVisualState.DISCONNECTED, VpnVisualState.ERROR -> 0f
    }
    // Seeded with the current target, so the first frame shows the present state without
    // animating; later changes go through the effect below.
    val charge = remember { Animatable(target) }
    var up by remember { mutableStateOf(true) }
    val rays = remember { Animatable(0f) }
    var clock by remember { mutableFloatStateOf(0f) }

    // Charge on connect / discharge on stop: the rays ramp up over 250ms while the charge moves,
    // and fade out over 600ms once disconnected. Under reduce-motion the charge snaps and the
    // rays are switched off.
    LaunchedEffect(target, reduceMotion) {
        if (reduceMotion) {
            charge.snapTo(target)
            rays.snapTo(0f)
        } else {
            val charging = state == VpnVisualState.CONNECTING || state == VpnVisualState.RECONNECTING
            // Skipped when the charge already sits at the target, e.g. right after first
            // composition, so no ramp or ray flash plays.
            if (charge.value != target) {
                // Equal values count as rising. The direction picks the duration (1300ms up,
                // 1500ms down) and is passed to the beams.
                up = target >= charge.value
                // animateTo suspends until done, so the rays reach full strength first and only
                // then does the charge start moving.
                rays.animateTo(1f, tween(250))
                charge.animateTo(target, tween(if (up) 1300 else 1500, easing = LinearEasing))
            }
            if (charging) {
                up = true
                rays.animateTo(1f, tween(250))
            } else {
                rays.animateTo(0f, tween(600))
            }
        }
    }
    // A per-frame clock (in seconds) drives the beams; it stops once the beams have faded out. It
    // counts from the effect's first frame, so a long uptime costs the float no precision.
    LaunchedEffect(rays.targetValue > 0f || rays.value > 0f) {
        if (rays.targetValue > 0f || rays.value > 0f) {
            var start = -1L
            do {
                withFrameNanos { nanos -> if (start < 0) start = nanos; clock = (nanos - start) / 1E9f }
            } while (rays.targetValue > 0f || rays.value > 0.001f)
        }
    }

    val heroModifier = modifier
        .fillMaxWidth()
        .background(colors.panel)
        .drawWithCache {
            val beams = Beams(this, config, colors.ray, colors.lift)
            onDrawWithContent {
                drawContent()
                // Reading rays and clock here makes a change redraw only, not recompose.
                val v = rays.value
                if (v > 0.001f) {
                    beams.draw(this, v, clock, up)
                }
            }
        }

    Column(heroModifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Lens — carries the spoken description for accessibility when one is given. It keeps its
        // aspect (full width where the height allows) and leaves the rest to the button below.
        val lensModifier = if (spoken != null) {
            Modifier.semantics { contentDescription = spoken }
        } else {
            Modifier
        }
        VpnTrafficLens(
            state,
            feed,
            reduceMotion,
            lensModifier.aspectRatio(config.aspect),
            feedVersion,
            path,
            { charge.value },
            config,
        )

        // Connect button.
        ConnectButton(
            mode = mode,
            label = label,
            onClick = onClick,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
