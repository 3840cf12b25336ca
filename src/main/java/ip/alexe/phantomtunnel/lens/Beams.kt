/*
 * Builds fixed beam geometry from the cache scope: nine quadratic curves start at evenly spaced
 * points on a line below the band and converge on points around the lens centre at the lens-bottom
 * height. It also builds an edge path made of two circle arcs joined by a straight line. On each
 * frame, draw paints the edge as three glow strokes, then each beam as a gradient line with a
 * faint wide halo and two moving dots. The dots are placed with the same curve formula, so they
 * stay on the drawn beams.
 */
package ip.alexe.phantomtunnel.lens

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp

import kotlin.math.PI
import kotlin.math.sin

/** Curved light beams running down to the lens rim, an arc along their top edge, and bright points
 *  travelling along each beam (toward the lens when flowIn is set, away from it otherwise). */
internal class Beams(scope: CacheDrawScope, c: LensConfig, private val ray: Color, lift: Color) {

  private val width = scope.size.width
  /**
   * The band height follows from the width and the configured aspect ratio.
   */
  private val bandH = width / c.aspect
  private val top: Float; private val left: Float; private val right: Float
  private val rimY: Float; private val rim: Float; private val buttonLeft: Float; private val radius: Float
  private val paths: Array<Path>
  private val thin = Stroke(scope.density * 1.3f)
  private val wide = Stroke(scope.density * 5)
  private val dot: Float; private val halo: Float
  private val core: Color; private val edge: Path
  private val edgeWide = Stroke(scope.density * 16, cap = StrokeCap.Round)
  private val edgeNear = Stroke(scope.density * 6, cap = StrokeCap.Round)
  private val edgeLine = Stroke(scope.density * 1.5f, cap = StrokeCap.Round)

  private val from: Array<Offset>
  private val to: Array<Offset>
  private val bend: Array<Offset>

  init {
    buttonLeft = scope.density * 20; radius = scope.density * 28
    top = bandH + scope.density * 10
    // The beams start and end horizontally at the centres of the two side circles, each of
    // diameter 2 * radius.
    left = buttonLeft + radius
    right = width - left
    rimY = c.lensBottom * bandH
    rim = c.rimHalfWidth * width
    val count = 9
    from = Array(count) { Offset(left + (right - left) * it / (count - 1f), top) }
    // The targets spread symmetrically from -0.45 rim to +0.45 rim around lensCenter; the middle
    // beam, index 4, lands exactly at the centre.
    to = Array(count) { Offset(c.lensCenter * width + ((it / (count - 1f)) * 2f - 1f) * rim * 0.45f, rimY) }
    // The control point shares the start x, so each beam leaves its start point vertically. It
    // sits 35% of the way from rimY toward top.
    bend = Array(count) { Offset(from[it].x, rimY + (top - rimY) * 0.35f) }
    paths = Array<Path>(count) {
      val p = Path()
      p.moveTo(from[it].x, from[it].y)
      p.quadraticTo(bend[it].x, bend[it].y, to[it].x, to[it].y)
      p
    }
    dot = scope.density * 2.4f; halo = scope.density * 6
    core = lerp(ray, lift, 0.6f)
    val d = 2f * radius
    val arc = Path()
    // Angles are in degrees, clockwise from +x. The left arc runs from 215 to 270, ending at the
    // circle's top point (left, top). The right arc runs from the top of its circle at 270 to 325.
    arc.arcTo(Rect(buttonLeft, top, buttonLeft + d, top + d), 215f, 55f, true)
    arc.lineTo(right, top)
    arc.arcTo(Rect(width - buttonLeft - d, top, width - buttonLeft, top + d), 270f, 55f, false)
    edge = arc
  }

  /** Point at parameter [p] on the quadratic curve of beam [i]. */
  private fun pointAt(i: Int, p: Float): Offset {
    val q = 1f - p
    val b0 = from[i]; val b1 = bend[i]; val b2 = to[i]
    // This is the quadratic Bezier formula that matches quadraticTo, so p = 0 gives from and p = 1
    // gives to.
    val x = q * q * b0.x + 2 * q * p * b1.x + p * p * b2.x
    val y = q * q * b0.y + 2 * q * p * b1.y + p * p * b2.y
    return Offset(x, y)
  }

  fun draw(d: DrawScope, alpha: Float, t: Float, flowIn: Boolean) {
    // Flowing in dims only the edge glow, to 60%.
    val a = alpha * (if (flowIn) 0.6f else 1f)
    d.drawPath(edge, ray, a * 0.10f, edgeWide)
    d.drawPath(edge, ray, a * 0.22f, edgeNear)
    d.drawPath(edge, ray, a * 0.60f, edgeLine)
    for (i in from.indices) {
      // The gradient reverses with direction: inflow is brighter at the rim end, outflow is
      // brighter at the start.
      val shader = Brush.linearGradient(listOf(ray.copy(alpha = (if (flowIn) 0.10f else 0.40f) * alpha), ray.copy(alpha = (if (flowIn) 0.45f else 0.12f) * alpha)), from[i], to[i])
      d.drawPath(paths[i], shader, style = thin)
      d.drawPath(paths[i], ray, alpha * 0.05f, wide)
      for (k in 0..1) {
        // Each beam is offset by 0.113 and the second dot by half a cycle. For example, t = 0, i =
        // 1, k = 1 gives 0.613.
        val tt = (t * 0.85f + i * 0.113f + k * 0.5f) % 1f
        val p = pointAt(i, if (flowIn) tt else 1f - tt)
        // The sine is 0 at both ends and 1 mid-beam, so the dots fade in and out at the endpoints.
        val pulse = sin(tt * PI.toFloat()) * alpha
        d.drawCircle(ray, halo, p, 0.22f * pulse)
        d.drawCircle(core, dot, p, 0.9f * pulse)
      }
    }
  }
}
