package ip.alexe.phantomtunnel.lens

import Q3.d_2
import S.c_2
import S2.e_2
import U.f_2
import V.H_2
import V.J_2
import V.o_2
import V.t_2
import X.h
import a.a_2
import o3.b_2
import u0.B_2
import u0.x_2
import u0.z_2
import y0.q_2

import kotlin.math.max
import kotlin.math.sqrt

/** Status band: name and rate labels plus a small traffic chart. */
private class Band(scope: c_2, private val path: LensPath?, private val colors: LensPalette, c: LensConfig, measurer: z_2) {

  private val width = f_2.d(scope.b.c())
  private val height = f_2.b(scope.b.c())
  private val pad = scope.a() * 14

  private val small = B_2(0L, d_2.G(10), null, q_2.b, d_2.O(4294967296L, 0.5f), 16777053)
  private val words: List<Pair<x_2, U.c_2>>

  private val chartIn: H_2?; private val chartOut: H_2?
  private val lineIn: H_2?; private val lineOut: H_2?
  private val stripTop: Float
  private val fillIn: o_2; private val fillOut: o_2

  init {
    val w = ArrayList<Pair<x_2, U.c_2>>()
    if (path != null) {
      val r0 = c.lensTop * height * 0.5f
      val row1 = c.figuresAt * height
      val row2 = row1 + c.figuresGap * height
      fun put(s: String, col: Long, centre: (Float) -> Float, top: Float) {
        // Blank strings get no entry, so an empty field leaves a gap in its row rather than a
        // zero-size label.
        if (s.isBlank()) return
        val m = z_2.a(measurer, s, B_2.a(small, col, 0L, null, 16777214), 1, 1004)
        // m.c packs the measured width (high 32 bits) and height (low 32 bits)
        val x = centre((m.c shr 32).toInt().toFloat())
        // Subtracting half the measured height centres the label vertically on its row line
        // instead of hanging below it.
        w += Pair(m, U.c_2(a_2.c(x, top - (m.c and 0xffffffffL).toInt() / 2f)))
      }
      put(path.you.uppercase(), colors.label, { pad }, r0)
      // The lambda receives the measured width, so the label's right edge sits at width - pad.
      put(path.internet.uppercase(), colors.label, { width - pad - it }, r0)
      put(path.rateOut, colors.sent, { pad }, row1)
      // Centred on the lens: a 60-pixel label at lensCenter 0.5 and width 400 starts at x = 170.
      put(path.server, colors.label, { c.lensCenter * width - it / 2f }, row1)
      put(path.rateIn, colors.received, { width - pad - it }, row1)
      put(path.totalOut, t_2.b(colors.sent, 0.7f), { pad }, row2)
      put(path.health, t_2.b(colors.label, 0.8f), { c.lensCenter * width - it / 2f }, row2)
      put(path.totalIn, t_2.b(colors.received, 0.7f), { width - pad - it }, row2)
    }
    words = w

    val inHist = path?.inBps
    val outHist = path?.outBps
    // At least two samples are needed because the x step divides by size - 1.
    if (inHist != null && outHist != null && inHist.size >= 2) {
      // One shared ceiling keeps both charts on the same scale; the 256 floor stops a tiny peak
      // from filling the full height.
      val maxv = max(inHist.maxOrNull() ?: 0f, max(outHist.maxOrNull() ?: 0f, 256f))
      val base = height - scope.a() * 3
      // Only 92% of the space is used, leaving headroom above the peak.
      val chartH = (base - c.chartTop * height) * 0.92f
      chartIn = buildChart(inHist, base, chartH, maxv)
      chartOut = buildChart(outHist, base, chartH, maxv)
      lineIn = buildChart(inHist, base, chartH, maxv, closed = false)
      lineOut = buildChart(outHist, base, chartH, maxv, closed = false)
    } else { chartIn = null; chartOut = null; lineIn = null; lineOut = null }

    stripTop = c.chartTop * height
    fillIn = e_2.y(arrayOf(0f to t_2(t_2.b(colors.received, 0.32f)), 1f to t_2(t_2.b(colors.received, 0.02f))), stripTop, height, 8)
    fillOut = e_2.y(arrayOf(0f to t_2(t_2.b(colors.sent, 0.32f)), 1f to t_2(t_2.b(colors.sent, 0.02f))), stripTop, height, 8)
  }

  /** Area (closed) or line (open) chart of a rate history on a square-root scale. */
  private fun buildChart(hist: FloatArray, base: Float, chartH: Float, maxv: Float,
                         closed: Boolean = true): H_2 {
    val path = J_2.f()
    val step = width / (hist.size - 1)
    // Square-root scale with the ratio clamped to 0..1: with maxv 256, a rate of 64 reaches half
    // of chartH.
    fun y(v: Float) = base - chartH * sqrt((v / maxv).coerceIn(0f, 1f))
    path.f(0f, y(hist[0]))
    for (i in 1 until hist.size) {
      val xc = (i - 1) * step
      // The previous sample is the control point and the segment ends midway to the next one,
      // giving a smooth curve through the midpoints.
      path.a.quadTo(xc, y(hist[i - 1]), xc + step / 2f, (y(hist[i - 1]) + y(hist[i])) / 2f)
    }
    // The curve stops at the last midpoint, so this line carries it out to the final sample at the
    // right edge.
    path.e(width, y(hist.last()))
    // Dropping to the baseline and back to x 0 closes the area for the gradient fill.
    if (closed) { path.e(width, base); path.e(0f, base); path.a.close() }
    return path
  }

  fun drawChart(d: X.e_2): Unit? {
    if (path == null) return Unit
    X.e_2.W(d, colors.label, a_2.c(pad, stripTop), a_2.c(width - pad, stripTop), 1f, 0, 0.18f, 432)
    val stroke = h(d.G(1.5f), 0f, 0, 0, 30)
    // The fills are drawn first so the stroked lines stay on top of them.
    chartIn?.let { X.e_2.m(d, it, fillIn, 0f, null, 60) }
    chartOut?.let { X.e_2.m(d, it, fillOut, 0f, null, 60) }
    lineIn?.let { d.l(it, colors.received, 0.85f, stroke, null, 3) }
    lineOut?.let { d.l(it, colors.sent, 0.85f, stroke, null, 3) }
    return Unit
  }

  fun drawLabels(d: X.e_2) { words.forEach { (l, p) -> b_2.f(d, l, 0L, p.a, 0f, 250) } }
}
