/*
 * Draws a curtain-like veil over a canvas for one motion state, either as a band sweeping along an
 * axis or as a ring spreading from a point. draw rejects idle or near-invisible states, rebuilds
 * the cached gradients if the material instance changed, optionally paints a scrim, then hands off
 * to drawLinear or drawRadial. Both paths reuse the same paints, paths, edge arrays and the
 * scratch `local` matrix every frame, so calls must not overlap. Linear geometry is built in an
 * edge-aligned space where x runs along the motion and y across it; edgeMatrix maps that space to
 * the canvas. Decorations are unit-sized gradients that `local` stretches and moves into place.
 */
package ip.alexe.phantomtunnel.veil

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders the curtain-revealer [VeilMotion] along a [VeilDirection].
 * Pure Canvas + shaders: gradient shader instances are cached and rebuilt
 * only on material changes. [tier] and [look] may be adjusted at runtime.
 *
 * Decorations are placed in user space of tiny internal gradient shaders
 * (folds, tension, sheen) that slide in lock-step with the motion.
 *
 * Light source (screen-space, y-down): L = (−0.35, −0.94), slightly off the
 * motion axis — every normal faces it a little, so folds/curvature/highlights
 * stay visible in every direction.
 */
class VeilRenderer(context: Context) {

    var material: VeilMaterial = VeilMaterial.forContext(context)
    var tier: VeilTier = VeilTier.forContext(context)
    var look: VeilLook = VeilLook()

    /**
     * Multiplies every dp constant below into pixels.
     */
    private val density = context.resources.displayMetrics.density

    private val scrimPaint = Paint()
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val noisePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val foldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val tensionPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    // ===== Cached geometry / shaders =====
    private val body = Path()
    private val strip = Path()
    private val hem = Path()
    /**
     * Sized for the larger sample count, but the linear path only fills and reads indices 0..N.
     */
    private val leadX = FloatArray(max(N, N_RADIAL) + 1)
    private val trailX = FloatArray(max(N, N_RADIAL) + 1)
    /**
     * Scratch matrix shared by every shader placement, including drawNoise; each use starts with
     * setScale, which resets it, so no earlier placement leaks into the next.
     */
    private val local = Matrix()
    private val edgeMatrix = Matrix()
    /**
     * Snapshot of edgeMatrix taken in drawLinear; drawSpecular reads it to turn edge-space normals
     * into screen space.
     */
    private val matrixValues = FloatArray(9)

    private lateinit var shadowUnit: LinearGradient      // 0 → dark, 1 → clear
    private lateinit var foldShadeUnit: LinearGradient   // dark patches
    private lateinit var foldLightUnit: LinearGradient   // light ribs
    private lateinit var sheenUnit: LinearGradient       // specular slits
    private lateinit var tensionUnit: RadialGradient     // stress tension at a fold

    /**
     * Material the cached shaders were built from; null forces the first build.
     */
    private var shaderMaterial: VeilMaterial? = null

    // Procedural fabric texture: noise tinted by [VeilMaterial.noise];
    // rebuilt when that color changes.
    private var noiseShader: BitmapShader? = null
    /**
     * Tint the cached noise shader was built with, compared on each drawNoise call.
     */
    private var noiseColor = 0

    private fun ensureShaders() {
        val m = material
        // Compared by reference: assigning any different VeilMaterial instance rebuilds every
        // gradient, while reusing the same instance skips the work.
        if (shaderMaterial === m) return
        shaderMaterial = m
        // Unit band along x: full shadow at 0, alpha 90 at 0.35, clear at 1; callers scale x to
        // the shadow width.
        shadowUnit = LinearGradient(
            0f, 0f, 1f, 0f,
            intArrayOf(m.shadow, withAlpha(m.shadow, 90), withAlpha(m.shadow, 0)),
            floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP,
        )
        foldShadeUnit = patches(m.foldShade)
        foldLightUnit = patches(m.foldLight)
        val sp = m.specular
        // Two slits across x: a bright one rising from 0.30 to full at 0.42 and gone by 0.56, then
        // a weaker one peaking at alpha 110 at 0.64.
        sheenUnit = LinearGradient(
            0f, 0f, 1f, 0f,
            intArrayOf(
                withAlpha(sp, 0), withAlpha(sp, 0), withAlpha(sp, 255),
                withAlpha(sp, 0), withAlpha(sp, 110), withAlpha(sp, 0),
            ),
            floatArrayOf(0f, 0.30f, 0.42f, 0.56f, 0.64f, 0.74f), Shader.TileMode.CLAMP,
        )
        // Unit-radius glow; drawLinear scales it into an ellipse around the bulge.
        tensionUnit = RadialGradient(
            0f, 0f, 1f,
            intArrayOf(m.foldLight, withAlpha(m.foldLight, 70), withAlpha(m.foldLight, 0)),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
        )
    }

    /**
     * Vertical unit gradient with uneven alpha steps, so stretched along the hem it reads as
     * irregular dark or light patches rather than a uniform stroke.
     */
    private fun patches(color: Int) = LinearGradient(
        0f, 0f, 0f, 1f,
        intArrayOf(
            withAlpha(color, 0), withAlpha(color, 230), withAlpha(color, 40),
            withAlpha(color, 255), withAlpha(color, 20), withAlpha(color, 190),
            withAlpha(color, 0),
        ),
        floatArrayOf(0f, 0.16f, 0.32f, 0.5f, 0.66f, 0.82f, 1f), Shader.TileMode.CLAMP,
    )

    /** Replaces the alpha channel of [color] with [alpha] (0..255). */
    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    /**
     * Needs xs to hold N+1 samples spaced h apart down y. Each sample is a quad control point and
     * the midpoint of neighbouring samples the endpoint, giving a smooth curve; e.g. with h = 10
     * the first segment ends at ((xs[0]+xs[1])/2, 5). The last half-step is a straight line to
     * (xs[N], height). With moveFirst false it continues from the path's current point.
     */
    private fun curve(path: Path, xs: FloatArray, h: Float, height: Float, moveFirst: Boolean) {
        if (moveFirst) path.moveTo(xs[0], 0f)
        for (i in 1..N) {
            val px = (i - 1) * h
            val cx = xs[i - 1]
            path.quadTo(cx, px, (cx + xs[i]) / 2f, px + h / 2f)
        }
        path.lineTo(xs[N], height)
    }

    /**
     * Weights sum to 1, so the result stays within −1..1 and callers scale it directly to pixels.
     */
    private fun wave(u: Float, f1: Float, f2: Float, p1: Float, p2: Float): Float =
        0.62f * sin(TWO_PI * f1 * u + p1) + 0.38f * sin(TWO_PI * f2 * u + p2)

    /** Curtain body opacity: ramps up to full over the last ~28% of closure. */
    private fun bodyAlpha(m: VeilMotion): Float {
        // Outside COVERING, COVERED and REVEALING the curtain keeps the material's own alpha.
        val base = Color.alpha(material.base) / 255f
        if (m.state != VeilState.COVERING && m.state != VeilState.COVERED &&
            m.state != VeilState.REVEALING
        ) return base
        // Smoothstep of lead over 0.72..1: with base 0.6 and lead 0.86, t = 0.5, the curve gives
        // 0.5 and opacity 0.8; at lead ≥ 1 it is fully opaque.
        val t = ((min(m.lead, 1f) - 0.72f) / 0.28f).coerceIn(0f, 1f)
        return (1f - base) * (t * t * (3 - 2 * t)) + base
    }

    private fun drawLinear(
        canvas: Canvas, width: Float, height: Float,
        m: VeilMotion, direction: VeilDirection, a: Float,
    ) {
        // Horizontal motion runs along width; vertical motion swaps the roles of width and height.
        val horizontal = direction == VeilDirection.FromLeft ||
            direction == VeilDirection.FromRight

        // u-map as an affine transform of canvas coords.
        when (direction) {
            // Maps edge space (u along motion, y across) to canvas. FromRight mirrors u from the
            // right edge; FromTop swaps axes so u becomes canvas y; the remaining case swaps and
            // mirrors so u grows upward from the bottom.
            VeilDirection.FromLeft -> edgeMatrix.reset()
            VeilDirection.FromRight -> edgeMatrix.setValues(
                floatArrayOf(-1f, 0f, width, 0f, 1f, 0f, 0f, 0f, 1f),
            )
            VeilDirection.FromTop -> edgeMatrix.setValues(
                floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f),
            )
            else -> edgeMatrix.setValues(
                floatArrayOf(0f, 1f, 0f, -1f, 0f, height, 0f, 0f, 1f),
            )
        }
        edgeMatrix.getValues(matrixValues)

        // long is the distance the edges travel, short the length of each edge.
        val long = if (horizontal) width else height
        val short = if (horizontal) height else width
        // LOW tier drops hem waviness and all surface detail, keeping only shadow, body and edge
        // line.
        val heavy = tier != VeilTier.LOW
        val lead = m.lead * long
        // Below this a trailing edge would be invisible, so none is built.
        val hasTrail = m.trail > 0.0005f
        val trail = m.trail * long
        val span = m.lead + m.trail
        // Phase derived from total progress; it shifts the wave phases and noise offset so detail
        // drifts as the veil moves.
        val phi = span * 1.3f

        // Displacement from local hem physics at the edge.
        val hemScale = if (heavy) look.hemWave * (4.5f * density) else 0f
        val bulge = m.bulge * long

        // Gaussian bulge envelope: at the sample nearest bulgeAt env ≈ 1, one spread away ≈ 0.37.
        // The trailing edge takes half the bulge and its own wave phases; with no trail it sits at
        // u = −2, just outside the surface, so the body starts off-screen.
        for (i in 0..N) {
            val uu = i / N.toFloat()
            val d = (uu - m.bulgeAt) / m.spread
            val env = exp(-(d * d))
            leadX[i] = lead + bulge * env +
                hemScale * wave(uu, 1.35f, 3.2f, phi + 0.8f, 2.1f - 0.7f * phi)
            trailX[i] = if (hasTrail) {
                trail + bulge * 0.5f * env +
                    hemScale * wave(uu, 1.1f, 2.7f, 2.6f - phi, 0.3f + 0.5f * phi)
            } else -2f
        }
        // Vertical spacing of the N segments.
        val h = short / N.toFloat()

        canvas.save()
        canvas.concat(edgeMatrix)

        // ---- Contact shadow: soft band along the hem, both sides ----
        val mat = material
        val shadowW = mat.shadowWidthDp * density
        shadowPaint.alpha = (255 * mat.shadowAlpha * a).toInt()
        shadowPaint.shader = shadowUnit

        // Closed strip from the leading curve to a copy shifted shadowW forward; the gradient is
        // placed at the unbulged lead position and scaled to shadowW.
        strip.rewind()
        curve(strip, leadX, h, short, moveFirst = true)
        for (i in N downTo 0) strip.lineTo(leadX[i] + shadowW, i * h)
        strip.close()
        local.setScale(shadowW, 1f)
        local.postTranslate(lead, 0f)
        shadowUnit.setLocalMatrix(local)
        canvas.drawPath(strip, shadowPaint)

        if (hasTrail) {
            strip.rewind()
            curve(strip, trailX, h, short, moveFirst = true)
            for (i in N downTo 0) strip.lineTo(trailX[i] - shadowW, i * h)
            strip.close()
            // Negative scale flips the gradient so it is darkest at the trailing edge and fades
            // toward smaller u.
            local.setScale(-shadowW, 1f)
            local.postTranslate(trail, 0f)
            shadowUnit.setLocalMatrix(local)
            canvas.drawPath(strip, shadowPaint)
        }
        // Cleared so later shadow draws start from a bare paint.
        shadowPaint.shader = null

        // ---- Curtain body: between trailing and leading edges ----
        body.rewind()
        // Outline runs across the top from trail to lead, down the leading curve, across the
        // bottom, then back up the trailing curve.
        body.moveTo(trailX[0], 0f)
        body.lineTo(leadX[0], 0f)
        curve(body, leadX, h, short, moveFirst = false)
        body.lineTo(trailX[N], short)
        // Same midpoint scheme as curve, traversed bottom to top so the outline closes without
        // crossing itself.
        for (i in N downTo 1) {
            val py = i * h
            body.quadTo(trailX[i], py, (trailX[i - 1] + trailX[i]) / 2f, py - h / 2f)
        }
        body.close()
        bodyPaint.color = mat.base
        bodyPaint.alpha = (255 * bodyAlpha(m) * a).toInt()
        canvas.drawPath(body, bodyPaint)

        // ---- Surface detail clipped to the body ----
        if (heavy) {
            // Edge speed normalised: |leadVelocity| of 1.5 gives 0.5, and 3 or more saturates at
            // 1.
            val energy = min(1f, abs(m.leadVelocity) / 3f)
            canvas.save()
            // Texture, folds, tension and sheen below stay inside the body outline.
            canvas.clipPath(body)

            // Fabric texture over the band between the edges, shifted with
            // the motion phase.
            val bandStart = if (hasTrail) trail else 0f
            // Texture band reaches 30 dp past the lead and starts 8 dp behind the trail or the
            // surface edge.
            val bandEnd = lead + 30f * density
            drawNoise(canvas, bandStart - 8f * density, bandEnd, short, phi, a)

            hem.rewind()
            curve(hem, leadX, h, short, moveFirst = true)
            // Faster edges gather more fold contrast, from 0.6 at rest to 1.
            val gather = 0.6f + 0.4f * energy
            // folds ≤ 0 exits before any fold is drawn.
            for (j in foldAt.indices) {
                if (look.folds <= 0f) break
                // Each fold stretches its patch gradient more and shifts it up by 0.17·short per
                // index, so the three folds don't show matching patches.
                local.setScale(1f, short * (1f + 0.35f * j))
                local.postTranslate(0f, -0.17f * short * j)
                foldShadeUnit.setLocalMatrix(local)
                foldLightUnit.setLocalMatrix(local)
                val width = foldWidth[j] * density
                // Fold spacing compresses with edge speed.
                val at = foldAt[j] * density * (1f - 0.35f * energy)
                // Deeper folds fade: the third (j = 2) gets half the strength of the first.
                val ga = look.folds * gather * (1f - 0.25f * j) * a
                // Shade valley under the ridge + bright rib.
                canvas.save()
                // The dark valley is stroked 0.6 widths further back than the bright rib, so each
                // fold shows shade behind light.
                canvas.translate(-at - width * 0.6f, 0f)
                foldPaint.shader = foldShadeUnit
                foldPaint.strokeWidth = width * 0.9f
                foldPaint.alpha = (255 * minOf(1f, mat.foldShadeAlpha * ga)).toInt()
                canvas.drawPath(hem, foldPaint)
                canvas.restore()
                canvas.save()
                canvas.translate(-at, 0f)
                foldPaint.shader = foldLightUnit
                foldPaint.strokeWidth = width
                foldPaint.alpha = (255 * minOf(1f, mat.foldLightAlpha * 0.6f * ga)).toInt()
                canvas.drawPath(hem, foldPaint)
                canvas.restore()
            }
            foldPaint.shader = null

            // Tension highlight at the bulge, driven by bulge height and
            // touch light.
            val bulgeNorm = min(1f, abs(bulge) / (60f * density))
            // Stronger of the touch light and the bulge height (full at 60 dp), capped by
            // whichever of folds or specular is larger.
            val tension = maxOf(m.touchLight * 0.7f, bulgeNorm) * minOf(1f, maxOf(look.folds, look.specular))
            if (tension > 0.01f) {
                // Glow sits 26 dp behind the bulge crest, at the bulge's cross position.
                val center = lead + bulge - 26f * density
                local.setScale(70f * density + 0.8f * abs(bulge), short * m.spread * 0.9f)
                local.postTranslate(center, m.bulgeAt * short)
                tensionUnit.setLocalMatrix(local)
                tensionPaint.shader = tensionUnit
                tensionPaint.alpha = (255 * minOf(1f, mat.foldLightAlpha * 2.2f) * tension * a).toInt()
                // Rectangle only bounds the draw; past the unit radius the clamped gradient is
                // transparent.
                canvas.drawRect(
                    center - 200f * density, 0f,
                    center + 200f * density, short, tensionPaint,
                )
            }

            // Sheen slits sliding with the leading edge.
            val sweepStart = (if (hasTrail) trail else 0f) - 8f * density
            // Sheen center moves at half the edge speed, so slits slide across the fabric instead
            // of riding the edge.
            val sweepEnd = lead + 30f * density
            drawSheen(canvas, sweepStart, sweepEnd, short, lead * 0.5f + long * 0.15f, long, a)
            canvas.restore()

            // ---- Specular ridge along the curve ----
            if (look.specular > 0f) {
                // Drawn after the clip is restored, so highlights can sit on the edge outline
                // itself.
                drawSpecular(canvas, h, a)
            }
        }

        // ---- Leading edge ----
        hem.rewind()
        curve(hem, leadX, h, short, moveFirst = true)
        canvas.save()
        // Edge line sits 1.2 dp behind the hem curve.
        canvas.translate(-1.2f * density, 0f)
        linePaint.shader = null
        linePaint.color = mat.edge
        linePaint.strokeWidth = look.edgeWidthDp * density
        linePaint.alpha = (255 * mat.edgeAlpha * a).toInt()
        canvas.drawPath(hem, linePaint)
        canvas.restore()

        // Pairs with the save before edgeMatrix was applied.
        canvas.restore()
    }

    private fun drawNoise(canvas: Canvas, left: Float, right: Float, height: Float, shift: Float, alpha: Float) {
        if (look.grain <= 0f) return
        var shader = noiseShader
        // Bitmap from Noise.tinted is rebuilt only on first use or when the noise tint differs
        // from the cached one.
        if (shader == null || noiseColor != material.noise) {
            noiseColor = material.noise
            shader = BitmapShader(Noise.tinted(noiseColor), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).also {
                noiseShader = it
            }
        }
        // Texels 1.7 dp wide; the tiling drifts 30 dp along x and 11 dp along y per unit of phase.
        shader.setLocalMatrix(local.apply {
            setScale(1.7f * density, 1.7f * density)
            postTranslate(shift * 30f * density, shift * 11f * density)
        })
        noisePaint.shader = shader
        noisePaint.alpha = (255 * minOf(1f, look.grain * material.noiseAlpha) * alpha).toInt()
        canvas.drawRect(left, 0f, right, height, noisePaint)
    }

    private fun drawSheen(
        canvas: Canvas, left: Float, right: Float, height: Float,
        center: Float, long: Float, alpha: Float,
    ) {
        // Nothing to draw when sheen is off or the band is empty or inverted.
        if (look.sheen <= 0f || right <= left) return
        // The slit pattern spans one full travel length.
        local.setScale(long, 1f)
        local.postTranslate(center - long * 0.5f, 0f)
        // Skew slants the slits around mid-height, keeping their center at the same place.
        local.postSkew(-0.45f, 0f, 0f, height * 0.5f)
        sheenUnit.setLocalMatrix(local)
        sheenPaint.shader = sheenUnit
        sheenPaint.alpha = (255 * minOf(1f, look.sheen * material.specularAlpha * 0.22f) * alpha).toInt()
        canvas.drawRect(left, 0f, right, height, sheenPaint)
    }

    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Lights each leading-edge segment by how its normal faces LIGHT: facing segments get a glow
     * plus a thin line, turned-away segments an optional faint shade line.
     */
    private fun drawSpecular(canvas: Canvas, h: Float, alpha: Float) {
        val mat = material
        for (i in 0 until N) {
            val x0 = leadX[i]; val y0 = i * h
            val x1 = leadX[i + 1]; val y1 = (i + 1) * h
            // Outward axial normal in local curve space: (dy, −dx); map to canvas.
            val tx = y1 - y0; val ty = -(x1 - x0)
            // Floor keeps the division finite when a segment has zero length.
            val len = kotlin.math.hypot(tx, ty).coerceAtLeast(1e-3f)
            val nx = tx / len; val ny = ty / len
            val nlx = nx * matrixValues[0] + ny * matrixValues[1]
            val nly = nx * matrixValues[3] + ny * matrixValues[4]
            val lit = LIGHT_X * nlx + LIGHT_Y * nly
            if (lit <= 0f) {
                // Shaded side: faint shade line along the contour.
                if (mat.backlightShadeAlpha > 0f) {
                    linePaint.color = mat.foldShade
                    linePaint.strokeWidth = 1.1f * density
                    linePaint.alpha = (255 * minOf(1f, look.specular * mat.backlightShadeAlpha) *
                        (-lit) * alpha).toInt()
                    val dx = 1.5f * density
                    // Shade line sits 1.5 dp ahead of the contour.
                    canvas.drawLine(x0 + dx, y0, x1 + dx, y1, linePaint)
                }
                continue
            }
            // Cubic falloff with a 0.2 floor: lit 1 gives 1, lit 0.5 gives 0.3.
            val falloff = 0.2f + lit * lit * lit * 0.8f
            val shineAlpha = minOf(1f, look.specular * mat.specularAlpha * falloff) * alpha
            linePaint.color = mat.specular
            linePaint.strokeWidth = 6f * density
            // Wide soft glow at 18% strength 2 dp behind the edge, then a thin full-strength core
            // on the contour.
            linePaint.alpha = (255 * shineAlpha * 0.18f).toInt()
            canvas.drawLine(x0 - 2f * density, y0, x1 - 2f * density, y1, linePaint)
            linePaint.strokeWidth = 1.1f * density
            linePaint.alpha = (255 * shineAlpha).toInt()
            canvas.drawLine(x0, y0, x1, y1, linePaint)
        }
    }

    // ===== Radial reveal (circular knife) =====
    // Radial vectors equal the normal: lit = dot(R, L).

    private val foldAt = floatArrayOf(18f, 46f, 98f)     // dp behind leading edge
    /**
     * Stroke width in dp of each fold, paired by index with foldAt.
     */
    private val foldWidth = floatArrayOf(10f, 18f, 30f)

    /**
     * Three and seven lobes per turn, so the wave repeats exactly over 2π and the outline closes
     * without a seam.
     */
    private fun radialWave(angle: Float, p: Float, k: Float): Float =
        0.6f * sin(3f * angle + k + p) + 0.4f * sin(7f * angle + 2f * k - 0.7f * p)

    /**
     * Emits N_RADIAL+1 vertices, the last at 2π matching the first; negative radii collapse to the
     * center.
     */
    private fun polar(path: Path, cx: Float, cy: Float, radius: Float, amp: Float, p: Float, k: Float) {
        fun v(index: Int) {
            val t = TWO_PI * index / N_RADIAL
            val rv = radius + amp * radialWave(t, p, k)
            val x = cx + max(0f, rv) * cos(t)
            val y = cy + max(0f, rv) * sin(t)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        for (i in 0..N_RADIAL) v(i)
        path.close()
    }

    private fun drawRadial(
        canvas: Canvas, width: Float, height: Float,
        m: VeilMotion, direction: VeilDirection.Radial, a: Float,
    ) {
        val fx = direction.x * width
        val cy = direction.y * height
        // Distance to the farthest corner, so lead = 1 uncovers or covers the whole surface.
        val reach = max(
            max(kotlin.math.hypot(fx, cy), kotlin.math.hypot(width - fx, cy)),
            max(kotlin.math.hypot(fx, height - cy), kotlin.math.hypot(width - fx, height - cy)),
        )
        val heavy = tier != VeilTier.LOW
        val lead = m.lead * reach
        val hasTrail = m.trail > 0.0005f
        val trail = m.trail * reach
        val span = m.lead + m.trail
        val phi = span * 1.3f
        val hemAmp = if (heavy)
            // Wave amplitude ramps in over the first 120 dp of radius, so a small hole stays
            // round.
            look.hemWave * (4.5f * density) * min(1f, lead / (120f * density)) else 0f

        val mat = material
        val shadowW = mat.shadowWidthDp * density

        // Outer contact shadow ringing the spreading hole.
        if (lead > 1f) {
            val outer = lead + shadowW
            // Gradient stop where the leading edge sits: transparent inside, shadow at lead, clear
            // by lead + shadowW. For lead 100 px and shadowW 20 px, outer = 120 and inner ≈ 0.833.
            val inner = (lead / outer).coerceIn(0f, 0.999f)
            // Built per frame because its radius follows lead.
            shadowPaint.shader = RadialGradient(
                fx, cy, outer,
                intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, mat.shadow, Color.TRANSPARENT),
                floatArrayOf(0f, max(0f, inner - 0.001f), inner, 1f), Shader.TileMode.CLAMP,
            )
            shadowPaint.alpha = (255 * mat.shadowAlpha * a).toInt()
            canvas.drawCircle(fx, cy, outer, shadowPaint)
            shadowPaint.shader = null
        }

        // Curtain = full shape minus trailing disc (even-odd).
        body.rewind()
        // With even-odd fill the trailing disc inside the leading one becomes a hole, leaving a
        // ring; WINDING is restored after the draw.
        body.fillType = Path.FillType.EVEN_ODD
        polar(body, fx, cy, lead, hemAmp, phi, 0.9f)
        // Opposite phase and a different offset make the two edges wobble independently.
        if (hasTrail) polar(body, fx, cy, trail, hemAmp, -phi, 2.3f)
        bodyPaint.color = mat.base
        bodyPaint.alpha = (255 * bodyAlpha(m) * a).toInt()
        canvas.drawPath(body, bodyPaint)
        body.fillType = Path.FillType.WINDING

        // Contact shadow along the trailing hole's edge.
        if (hasTrail && trail > 1f) {
            // Transparent until shadowW inside the trailing edge, then darkening to full shadow at
            // the edge.
            val innerT = max(0f, trail - shadowW)
            shadowPaint.shader = RadialGradient(
                fx, cy, trail, intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, mat.shadow),
                floatArrayOf(0f, (innerT / trail).coerceIn(0f, 0.999f), 1f), Shader.TileMode.CLAMP,
            )
            shadowPaint.alpha = (255 * mat.shadowAlpha * a).toInt()
            canvas.drawCircle(fx, cy, trail, shadowPaint)
            shadowPaint.shader = null
        }

        if (heavy) {
            canvas.save()
            // Fill type must be even-odd when clipping so the clip also excludes the trailing
            // hole.
            body.fillType = Path.FillType.EVEN_ODD
            canvas.clipPath(body)
            body.fillType = Path.FillType.WINDING

            // Fabric texture.
            drawNoise(canvas, 0f, width, height, phi, a)

            // Concentric folds behind the leading edge.
            for (j in foldAt.indices) {
                // Fold radii shrink with index, so once one falls inside the trailing hole the
                // rest would too.
                val rj = lead - foldAt[j] * density
                if (rj <= trail) break
                if (look.folds <= 0f) break
                foldPaint.color = mat.foldShade
                foldPaint.strokeWidth = (10f + 8f * j) * density
                foldPaint.alpha = (255 * minOf(1f, mat.foldShadeAlpha * look.folds * (1f - 0.25f * j) * 0.6f) * a).toInt()
                // Dark ring drawn 6 dp inside the light ring.
                canvas.drawCircle(fx, cy, rj - 6f * density, foldPaint)
                foldPaint.color = mat.foldLight
                foldPaint.alpha = (255 * minOf(1f, mat.foldLightAlpha * look.folds * (1f - 0.25f * j) * 0.35f) * a).toInt()
                canvas.drawCircle(fx, cy, rj, foldPaint)
            }
            // Sheen across the curtain.
            drawSheen(canvas, 0f, width, height, fx - lead + lead * 0.6f, max(width, height), a)
            canvas.restore()

            // Radial specular slits where the curve faces the light.
            for (i in 0 until N_RADIAL) {
                if (look.specular <= 0f) break
                val t0 = TWO_PI * i / N_RADIAL
                val t1 = TWO_PI * (i + 1) / N_RADIAL
                val theta = (t0 + t1) / 2f
                // For a circle the radial direction is the outward normal, so its dot with the
                // light decides which side is lit.
                val rN = LIGHT_X * cos(theta) + LIGHT_Y * sin(theta)
                if (rN <= 0f) continue
                val r0 = lead + hemAmp * radialWave(t0, phi, 0.9f)
                val r1 = lead + hemAmp * radialWave(t1, phi, 0.9f)
                // Same 0.2-floored cubic falloff as the linear highlights.
                val lit = 0.2f + rN * rN * rN * 0.8f
                linePaint.color = mat.specular
                linePaint.strokeWidth = 1.1f * density
                linePaint.alpha = (255 * minOf(1f, look.specular * mat.specularAlpha * lit) * a).toInt()
                canvas.drawLine(
                    fx + r0 * cos(t0), cy + r0 * sin(t0),
                    fx + r1 * cos(t1), cy + r1 * sin(t1), linePaint,
                )
            }
        }

        // Leading edge.
        linePaint.color = mat.edge
        linePaint.strokeWidth = look.edgeWidthDp * density
        linePaint.alpha = (255 * mat.edgeAlpha * a).toInt()
        // Edge ring sits 1.2 dp inside the hole, never below zero radius.
        canvas.drawCircle(fx, cy, max(0f, lead - 1.2f * density), linePaint)
    }

    /**
     * Draws the veil for motion state [m] over a [width]×[height] surface.
     * Does nothing while idle. [scrimAmount] draws a scrim over the whole
     * surface before the curtain.
     */
    fun draw(
        canvas: Canvas, width: Float, height: Float,
        m: VeilMotion, direction: VeilDirection, scrimAmount: Float = 0f,
    ) {
        // Idle states draw nothing and leave the cached shaders unchanged.
        if (m.state == VeilState.IDLE) return
        ensureShaders()
        val a = m.opacity
        // Skips work once the whole veil is effectively transparent.
        if (a <= 0.001f) return

        if (scrimAmount > 0f) {
            scrimPaint.color = material.scrim
            // scrimAmount is clamped to 0..1 and multiplied with the material alpha and the motion
            // opacity.
            scrimPaint.alpha = (255 * material.scrimAlpha * a * scrimAmount.coerceIn(0f, 1f)).toInt()
            canvas.drawRect(0f, 0f, width, height, scrimPaint)
        }

        if (direction is VeilDirection.Radial) {
            drawRadial(canvas, width, height, m, direction, a)
        } else {
            drawLinear(canvas, width, height, m, direction, a)
        }
    }

    private companion object {
        // Directional light in screen space (y-down): slightly off the motion
        // axis, so folds/curvature/highlights stay readable in every direction.
        const val LIGHT_X = -0.35f
        const val LIGHT_Y = -0.94f

        /**
         * Segments per linear edge; N_RADIAL is the vertex count around the circle.
         */
        const val N = 40
        const val N_RADIAL = 72
        val TWO_PI = (2.0 * PI).toFloat()
    }
}
