/*
 * Renders an hourglass-shaped glass lens over a traffic chart, with hostname particles from a
 * TrafficField passing through it. The composable remembers one field per config and drives it
 * from a LaunchedEffect. In animated mode that effect steps the field on every frame; in
 * reduced-motion mode it freezes the field once. Either way it writes a frame state that the draw
 * lambda reads, so each update redraws. Drawing goes in layers: panel, chart band, dim and lit
 * glass cross-faded by a contribution value, sheen and heart, names via drawNames, rims, then
 * labels. drawNames asks the field to place each particle and calls detourSign for direct ones,
 * and rand supplies stateless sparkle values.
 */
package ip.alexe.phantomtunnel.lens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Hourglass lens over the traffic chart: hostnames from [feed] flow through the glass,
 * driven by the frame clock while the state is active. With [reduceMotion] the field is
 * frozen once per [feedVersion] instead of animated. [charge], when given, sets how lit
 * the glass is (0…1); otherwise it follows [VpnVisualState.flows].
 */
@Composable
fun VpnTrafficLens(
    state: VpnVisualState,
    feed: TrafficFeed?,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    feedVersion: Int = 0,
    path: LensPath? = null,
    charge: (() -> Float)? = null,
    config: LensConfig = LensConfig(),
) {
    // Keyed on config, so a changed config builds a fresh field while other recompositions keep
    // the same instance and its particles.
    val field = remember(config) { TrafficField(config) }
    // Invalidation counter only: reduced motion increments it, animation stores the latest frame
    // time in nanoseconds.
    var frame by remember { mutableLongStateOf(0L) }
    val colors = lensPalette()
    val measurer = rememberTextMeasurer()

    // feedVersion is part of the key only under reduced motion, because a frozen field must be
    // rebuilt for each new feed. The animated loop passes the feed to step on every frame and
    // needs no restart.
    LaunchedEffect(state, reduceMotion, if (reduceMotion) feedVersion else 0) {
        if (reduceMotion) {
            field.freeze(state, feed)
            // Bumping the counter forces one redraw of the frozen field.
            frame++
        } else {
            // The -1 sentinel makes the first step get dt 0, so the time before the loop started
            // never counts as elapsed.
            var last = -1L
            while (true) {
                val now = withFrameNanos { it }
                // Converts nanoseconds to seconds; frames 16,666,667 ns apart give dt ≈ 0.0167.
                val dt = if (last < 0L) 0f else (now - last) / 1_000_000_000f
                field.step(dt, state, feed)
                frame = now
                // The loop ends once the field reports itself inactive for this state, and it only
                // starts again when a key changes.
                if (!field.active(state)) break
                // With no particles the loop sleeps 66 ms after each frame, so an idle lens
                // updates roughly 15 times a second instead of on every vsync.
                if (field.particles.isEmpty()) delay(IDLE_FRAME_MS)
                last = now
            }
        }
    }

    // Scratch object that place overwrites for each particle, so drawing allocates nothing per
    // particle.
    val placement = remember { TrafficField.Placement() }

    Spacer(
        modifier
            .fillMaxSize()
            .aspectRatio(config.aspect)
            .drawWithCache {
                val type = TextStyle(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                )
                // Each character is measured once per cache build and then reused on every frame
                // until the cache is rebuilt.
                val glyphs = HashMap<Char, TextLayoutResult>()
                val glyph: (Char) -> TextLayoutResult = { c ->
                    glyphs.getOrPut(c) { measurer.measure(c.toString(), type) }
                }
                // The panel-coloured blurred shadow gives letters a halo that separates them from
                // the chart; only direct names use it.
                val haloType = type.copy(shadow = Shadow(color = colors.panel, blurRadius = 3.dp.toPx()))
                val haloGlyphs = HashMap<Char, TextLayoutResult>()
                val haloGlyph: (Char) -> TextLayoutResult = { c ->
                    haloGlyphs.getOrPut(c) { measurer.measure(c.toString(), haloType) }
                }

                // Stores the advance as a fraction of the width, since the field works in 0–1
                // coordinates; a 7 px '0' on a 350 px canvas gives 0.02.
                field.charAdvance = glyph('0').size.width / size.width
                val lens = Hourglass(size.width, size.height, config)
                val lit = GlassLook(colors.glass, colors.lift, lens, size.height)
                // The dim look moves the glass colour 70% toward the error colour in ERROR and
                // toward the idle colour in every other state.
                val out = GlassLook(
                    lerp(colors.glass, if (state == VpnVisualState.ERROR) colors.error else colors.idle, 0.7f),
                    colors.lift,
                    lens,
                    size.height,
                )
                val sheen = Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.16f),
                    0.45f to Color.Transparent,
                    1f to Color.White.copy(alpha = 0.1f),
                    startY = lens.top,
                    endY = lens.bottom,
                )
                val heart = Brush.radialGradient(
                    0f to Color.White.copy(alpha = 0.3f),
                    1f to Color.White.copy(alpha = 0f),
                    center = lens.waist,
                    radius = lens.waistHalf * 3f,
                )
                val glowWide = Stroke(width = 12.dp.toPx())
                val glowNear = Stroke(width = 5.dp.toPx())
                val edge = Stroke(width = 1.5.dp.toPx())
                val facet = Stroke(width = 1.dp.toPx())
                val trail = 1.2.dp.toPx()
                val pixel = 1.dp.toPx()
                // Built once per cache pass so its chart and label drawing reuse sizes and brushes
                // across frames.
                val band = Band(this, path, colors, config, measurer)

                onDrawBehind {
                    // Reading the frame state here subscribes the draw pass, which is what makes
                    // each frame redraw.
                    frame // read so every frame tick redraws

                    // Local helper shared by both looks: backlight, two soft glow strokes, the
                    // filled body, a faint top-rim fill and thin facets, all scaled by one alpha.
                    fun DrawScope.glass(look: GlassLook, alpha: Float) {
                        drawRect(look.backlight, alpha = alpha)
                        drawPath(lens.sides, look.glass, alpha = alpha * 0.06f, style = glowWide)
                        drawPath(lens.sides, look.glass, alpha = alpha * 0.12f, style = glowNear)
                        drawPath(lens.body, look.body, alpha = alpha)
                        drawOval(
                            look.glass,
                            topLeft = Offset(lens.topRim.left, lens.topRim.top),
                            size = Size(lens.topRim.width, lens.topRim.height),
                            alpha = alpha * 0.16f,
                        )
                        drawPath(lens.facets, look.bright, alpha = alpha * 0.22f, style = facet)
                    }

                    // Rims are a separate pass so they can be drawn after the names and sit over
                    // the letters.
                    fun DrawScope.rims(look: GlassLook, alpha: Float) {
                        drawPath(lens.sides, look.bright, alpha = alpha * 0.85f, style = edge)
                        val rimAlpha = alpha * 0.9f
                        drawOval(
                            look.bright,
                            topLeft = Offset(lens.topRim.left, lens.topRim.top),
                            size = Size(lens.topRim.width, lens.topRim.height),
                            alpha = rimAlpha,
                            style = edge,
                        )
                        drawOval(
                            look.bright,
                            topLeft = Offset(lens.bottomRim.left, lens.bottomRim.top),
                            size = Size(lens.bottomRim.width, lens.bottomRim.height),
                            alpha = rimAlpha,
                            style = edge,
                        )
                    }

                    // The charge lambda wins when given; otherwise it is all or nothing on
                    // state.flows. Either way the value is clamped to 0–1.
                    val contribution = (charge?.invoke() ?: if (state.flows) 1f else 0f).coerceIn(0f, 1f)
                    // Scales the pulse around 0.5 by contribution: 0 gives a steady 0.5, and 1
                    // gives the raw lensGlow. For example, lensGlow 0.8 with contribution 0.5
                    // gives 0.65.
                    val glow = (lensGlow(VpnVisualState.CONNECTED, field.clock) - 0.5f) * contribution + 0.5f
                    drawRect(colors.panel)
                    band.drawChart(this)

                    // Cross-fades the dim and lit looks by contribution, skipping any pass whose
                    // weight is under 1%.
                    if (contribution < 0.99f) glass(out, (1f - contribution) * glow)
                    if (contribution > 0.01f) glass(lit, glow * contribution)

                    drawPath(lens.body, sheen, alpha = glow)
                    // The heart keeps 40% of its strength even with no contribution and reaches
                    // full strength at 1.
                    drawRect(heart, alpha = (0.6f * contribution + 0.4f) * glow)

                    drawNames(
                        field,
                        placement,
                        glyph,
                        haloGlyph,
                        trail,
                        pixel,
                        colors,
                    )

                    if (contribution < 0.99f) {
                        rims(
                            out,
                            (1f - contribution) * glow,
                        )
                    }
                    if (contribution > 0.01f) rims(lit, glow * contribution)
                    band.drawLabels(this)
                }
            },
    )
}

/**
 * Draws every particle at the spot [TrafficField.place] gives it: a fading trail behind the
 * name, the plain letters blended into their cipher letters with a few sparkles, and for
 * direct traffic a detour sign in front.
 */
internal fun DrawScope.drawNames(
    field: TrafficField,
    placement: TrafficField.Placement,
    glyph: (Char) -> TextLayoutResult,
    haloGlyph: (Char) -> TextLayoutResult,
    trail: Float,
    pixel: Float,
    colors: LensPalette,
) {
    // The field returns positions as fractions of the canvas, so they are scaled by these sizes at
    // draw time.
    val width = size.width
    val height = size.height
    // One letter advance in pixels, used to space the sparkles.
    val cell = field.charAdvance * width

    for (particle in field.particles) {
        field.place(particle, placement)
        // Particles placed at near-zero alpha skip all their work.
        if (placement.alpha <= 0.01f) continue
        val direct = particle.direction == TrafficField.Direction.DIRECT
        val tone = if (direct) colors.label else colors.hue(particle.hue)
        val sign = particle.direction.sign
        val length = particle.text.length
        val lead = if (direct) 2.6f else 0.6f
        // The trail starts at the trailing letter (the first when sign is positive, else the last)
        // and steps back lead advances against travel. Direct names start further back, 2.6
        // advances instead of 0.6.
        val tailX = field.letterX(particle, if (sign > 0f) 0 else length - 1, placement.x) -
            field.charAdvance * (lead * sign)
        // The trail covers 0.12 of the width behind its start point.
        val tailEnd = tailX - 0.12f * sign
        // Trails stop at this x so they never run past the lens.
        val limit = if (direct) 2f else 0.48f
        // Both ends are clamped to the limit. The direct limit of 2 lies beyond the normalized
        // width, so it leaves their trails effectively unclamped.
        val from = min(tailX, limit)
        val to = min(tailEnd, limit)

        // Draws only if the clamped trail still spans more than 0.002. For example, tailX 0.6 and
        // tailEnd 0.48 with limit 0.48 clamp to the same point and are skipped.
        if (from > to + 0.002f || to > 0.002f + from) {
            val presence = field.fade(from) * placement.alpha
            // The trail dims as letters near its start turn into cipher.
            val trailAlpha = (1f - field.cipherMix(particle, from)) * presence
            if (trailAlpha > 0.01f) {
                val start = Offset(from * width, field.letterY(particle, from) * height)
                val end = Offset(to * width, field.letterY(particle, to) * height)
                drawLine(
                    brush = Brush.linearGradient(
                        listOf(tone.copy(alpha = trailAlpha * 0.55f), tone.copy(alpha = 0f)),
                        start = start,
                        end = end,
                    ),
                    start = start,
                    end = end,
                    strokeWidth = trail,
                )
            }
        }

        for (letterIndex in 0 until length) {
            val lx = field.letterX(particle, letterIndex, placement.x)
            val presence = field.fade(lx) * placement.alpha
            if (presence <= 0.01f) continue
            val cloud = field.cipherMix(particle, lx)
            val x = lx * width
            // Direct names all use the y at placement.x so they stay on one flat line, while other
            // letters each follow the curve at their own x.
            val y = field.letterY(particle, if (direct) placement.x else lx) * height
            // Non-direct letters shift up to halfway toward the lift colour as lensness rises.
            val warped = if (direct) tone else lerp(tone, colors.lift, field.lensness(lx) * 0.5f)
            // Plain and cipher glyphs cross-fade by cloud, and both are drawn when cloud lies
            // between 0.01 and 0.99.
            if (cloud < 0.99f) {
                val plain = if (direct) haloGlyph(particle.text[letterIndex]) else glyph(particle.text[letterIndex])
                drawText(
                    plain,
                    color = warped,
                    topLeft = Offset(x - plain.size.width / 2f, y - plain.size.height / 2f),
                    alpha = (1f - cloud) * presence,
                )
            }
            if (cloud > 0.01f) {
                val overprint = glyph(particle.cipher[letterIndex])
                val alpha = presence * cloud
                drawText(
                    overprint,
                    color = warped,
                    topLeft = Offset(x - overprint.size.width / 2f, y - overprint.size.height / 2f),
                    alpha = alpha,
                )

                // The seed depends only on the letter index and birth time, so each letter's
                // sparkles stay put from frame to frame instead of flickering at random.
                val seedKey = letterIndex * 7 + (particle.born * 977f).toInt() * 31
                // Two sparkle layers per cipher letter, with the second 0.2 dimmer.
                for (layer in 0 until 2) {
                    val lateral = rand(layer * 101 + seedKey)
                    val side = rand(layer * 211 + seedKey + 3)
                    val scatter = rand(layer * 307 + seedKey + 5)
                    // Vertical scatter of up to ±0.65 glyph heights.
                    val jitter = (side - 0.5f) * 1.3f * overprint.size.height
                    // Squares from 1.5 to 4 dp on a side.
                    val dim = (scatter * 2.5f + 1.5f) * pixel
                    // Twinkle swings between 0.1 and 1.0.
                    val twinkle = sin(field.clock * 7f + seedKey) * 0.45f + 0.55f
                    val half = dim / 2f
                    drawRect(
                        tone,
                        topLeft = Offset(x + (lateral * 2.4f + 0.7f) * -sign * cell - half, jitter + y - half),
                        size = Size(dim, dim),
                        alpha = (0.65f - layer * 0.2f) * (twinkle * alpha),
                    )
                }
            }
        }
        if (direct) {
            detourSign(
                field,
                particle,
                placement.x,
                glyph('0').size.height.toFloat(),
                pixel,
                tone,
                colors.panel,
            )
        }
    }
}

/** A round badge with a curved arrow drawn just ahead of a direct particle's name. */
private fun DrawScope.detourSign(
    field: TrafficField,
    particle: TrafficField.Particle,
    x: Float,
    glyphHeight: Float,
    pixel: Float,
    color: Color,
    panel: Color,
) {
    // The badge sits 1.5 advances before the first letter's x.
    val signX = field.letterX(particle, 0, x) - field.charAdvance * 1.5f
    // Uses the field's overall presence and the particle's own alpha rather than placement.alpha.
    val alpha = field.presence * (field.fade(signX) * particle.alpha)
    if (alpha <= 0.01f) return
    val cx = size.width * signX
    val cy = size.height * field.letterY(particle, x)
    drawCircle(panel.copy(alpha = 0.8f * alpha), radius = glyphHeight * 0.5f, center = Offset(cx, cy))

    // With a glyph height of 14, reach is 3.92. The arc ends then sit 2.16 below the centre, and
    // the control point sits 5.88 above it.
    val reach = 0.28f * glyphHeight
    val baseY = 0.55f * reach + cy
    val from = Offset(cx - reach, baseY)
    val peak = Offset(cx, cy - 1.5f * reach)
    val to = Offset(cx + reach, baseY)
    val stroke = pixel * 1.4f
    val arc = Path().apply {
        moveTo(from.x, from.y)
        quadraticBezierTo(peak.x, peak.y, to.x, to.y)
    }
    drawPath(arc, color, alpha = alpha, style = Stroke(width = stroke, cap = StrokeCap.Round))

    // Arrow head: two strokes back from the tip, rotated either way off the tip direction.
    val dx = to.x - peak.x
    val dy = to.y - peak.y
    // A quadratic curve leaves its end point along the line from the control point, so this unit
    // vector is the arrow's tip direction.
    val length = sqrt(dy * dy + dx * dx)
    val ux = dx / length
    val uy = dy / length
    val head = reach * 0.75f
    // Rotates the tip direction by about ±31.5° and draws each head stroke backward from the tip
    // along the rotated vector.
    for (angle in floatArrayOf(0.55f, -0.55f)) {
        val c = cos(angle)
        val s = sin(angle)
        drawLine(
            color,
            to,
            Offset(to.x + -(ux * c - uy * s) * head, to.y + -(c * uy + s * ux) * head),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
            alpha = alpha,
        )
    }
}

/**
 * Two batches for the same two hosts, the first with zero values and the second with non-zero
 * ones, so previews have feed content to show.
 */
private fun previewFeed(): TrafficFeed {
    val feed = TrafficFeed()
    feed.ingest(
        listOf(
            TrafficFeed.Seen("googlevideo.com", 0L, 0L),
            TrafficFeed.Seen("api.telegram.org", 0L, 0L),
        ),
    )
    feed.ingest(
        listOf(
            TrafficFeed.Seen("googlevideo.com", 90_000L, 2_000L),
            TrafficFeed.Seen("api.telegram.org", 4_000L, 3_000L),
        ),
    )
    return feed
}

@Preview(name = "Connected")
@Composable
private fun PreviewConnected() =
    VpnTrafficLens(VpnVisualState.CONNECTED, previewFeed(), reduceMotion = false)

@Preview(name = "Connected · reduced motion")
@Composable
private fun PreviewStill() =
    VpnTrafficLens(VpnVisualState.CONNECTED, previewFeed(), reduceMotion = true)

@Preview(name = "Disconnected · dark", uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun PreviewDisconnectedDark() =
    VpnTrafficLens(VpnVisualState.DISCONNECTED, null, reduceMotion = false)

/**
 * Pause between idle frames when the field has no particles.
 */
private const val IDLE_FRAME_MS = 66L

// Deterministic [0, 1] hash for sparkle texture; no shared random state.
private fun rand(i: Int): Float {
    // Int multiplication wraps on overflow, and the shift-xor steps mix high bits into the low
    // bits.
    val h = i * 0x27d4eb2d
    val m = (h xor (h ushr 15)) * 0x2c1b3c6d
    // Keeps the low 16 bits and divides by 65535, so both 0 and 1 are possible results.
    return ((m xor (m ushr 12)) and 0xFFFF) / 65535f
}
