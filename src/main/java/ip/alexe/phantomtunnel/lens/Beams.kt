package ip.alexe.phantomtunnel.lens

import U.c_2
import U.f_2

import V.C_2
import V.H_2
import V.J_2
import V.t_2

import X.h

import a.a_2

import android.graphics.RectF

import kotlin.math.PI
import kotlin.math.sin

/** Curved light beams running down to the lens rim, an arc along their top edge, and bright points
 *  travelling along each beam (toward the lens when flowIn is set, away from it otherwise). */
private class Beams(scope: S.c_2, c: LensConfig, private val ray: Long, violet: Long) {

  private val width = f_2.d(scope.b.c())
  private val bandH = width / c.aspect
  private val top: Float; private val left: Float; private val right: Float
  private val rimY: Float; private val rim: Float; private val buttonLeft: Float; private val radius: Float
  private val paths: Array<H_2>
  private val thin = h(scope.a() * 1.3f, 0f, 0, 0, 30)
  private val wide = h(scope.a() * 5, 0f, 0, 0, 30)
  private val dot: Float; private val halo: Float
  private val core: Long; private val edge: H_2
  private val edgeWide = h(scope.a() * 16, 0f, 1, 0, 26)
  private val edgeNear = h(scope.a() * 6, 0f, 1, 0, 26)
  private val edgeLine = h(scope.a() * 1.5f, 0f, 1, 0, 26)

  private val from: Array<c_2>
  private val to: Array<c_2>
  private val bend: Array<c_2>

  init {
    buttonLeft = scope.a() * 20; radius = scope.a() * 28
    top = bandH + scope.a() * 10
    left = buttonLeft + radius
    right = width - left
    rimY = c.lensBottom * bandH
    rim = c.rimHalfWidth * width
    val count = 9
    // Nine start points are spread evenly from left to right at the top, where it / 8 runs from 0
    // to 1.
    from = Array(count) { c_2(a_2.c(left + (right - left) * it / (count - 1f), top)) }
    // The end points are spread over ±45% of the rim half-width around the lens centre; beam 0
    // lands at centre - 0.45 * rim.
    to = Array(count) { c_2(a_2.c(c.lensCenter * width + ((it / (count - 1f)) * 2f - 1f) * rim * 0.45f, rimY)) }
    // The control point sits below each start, 35% of the way from the rim up to the top, so every
    // beam leaves vertically and bends near the rim.
    bend = Array(count) { c_2(a_2.c(c_2.b(from[it].a), rimY + (top - rimY) * 0.35f)) }
    paths = Array<H_2>(count) {
      val p = J_2.f()
      p.f(c_2.b(from[it].a), c_2.c(from[it].a))
      p.a.quadTo(c_2.b(bend[it].a), c_2.c(bend[it].a), c_2.b(to[it].a), c_2.c(to[it].a))
      p
    }
    dot = scope.a() * 2.4f; halo = scope.a() * 6
    core = J_2.q(ray, violet, 0.6f)
    val d = 2f * radius
    val arc = J_2.f()
    if (arc.b == null) arc.b = RectF()
    arc.b!!.set(buttonLeft, top, buttonLeft + d, top + d)
    // This arc runs from 215° to 270°, ending at the circle's top, which lies at y = top; true
    // starts a new contour there.
    arc.a.arcTo(arc.b!!, 215f, 55f, true)
    // The straight edge joins the tops of the two corner circles, since right equals width -
    // buttonLeft - radius.
    arc.e(right, top)
    if (arc.b == null) arc.b = RectF()
    arc.b!!.set(width - buttonLeft - d, top, width - buttonLeft, top + d)
    arc.a.arcTo(arc.b!!, 270f, 55f, false)
    edge = arc
  }

  /** Point at parameter [p] on the quadratic curve of beam [i]. */
  private fun pointAt(i: Int, p: Float): Long {
    val q = 1f - p
    val b0 = from[i].a; val b1 = bend[i].a; val b3 = to[i].a
    // Standard quadratic Bezier q²·P0 + 2qp·P1 + p²·P2, matching the quadTo used for the beam
    // paths.
    val x = q * q * c_2.b(b0) + 2 * q * p * c_2.b(b1) + p * p * c_2.b(b3)
    val y = q * q * c_2.c(b0) + 2 * q * p * c_2.c(b1) + p * p * c_2.c(b3)
    return a_2.c(x, y)
  }

  fun draw(d: X.e_2, alpha: Float, t: Float, flowIn: Boolean) {
    // The edge glow is dimmed to 60% while flowIn is set.
    val a = alpha * (if (flowIn) 0.6f else 1f)
    d.l(edge, ray, a * 0.10f, edgeWide, null, 3)
    d.l(edge, ray, a * 0.22f, edgeNear, null, 3)
    d.l(edge, ray, a * 0.60f, edgeLine, null, 3)
    for (i in from.indices) {
      // The gradient is brighter at the rim end for inbound flow and brighter at the top for
      // outbound flow.
      val shader = C_2(listOf(t_2(t_2.b(ray, (if (flowIn) 0.10f else 0.40f) * alpha)), t_2(t_2.b(ray, (if (flowIn) 0.45f else 0.12f) * alpha))), null, from[i].a, to[i].a, 0)
      X.e_2.m(d, paths[i], shader, 0f, thin, 52)
      d.l(paths[i], ray, alpha * 0.05f, wide, null, 3)
      for (k in 0..1) {
        // Each beam is phase-shifted by 0.113, and its two points sit half a cycle apart, wrapping
        // at 1.
        val tt = (t * 0.85f + i * 0.113f + k * 0.5f) % 1f
        val p = pointAt(i, if (flowIn) tt else 1f - tt)
        // The sine is 0 at both ends of the beam, so points fade in and out instead of popping.
        val pulse = sin(tt * PI.toFloat()) * alpha
        X.e_2.b0(d, ray, halo, p, 0.22f * pulse, 112)
        X.e_2.b0(d, core, dot, p, 0.9f * pulse, 112)
      }
    }
  }
}
