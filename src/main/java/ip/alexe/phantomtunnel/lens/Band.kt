/*
 * Measures and positions the text labels and builds the traffic-chart paths once, when the cache
 * scope is created, so that the two draw methods only paint precomputed objects. Labels sit in
 * three rows. One shared peak value scales both the received and sent rate histories to the same
 * square-root height, and each history gives a filled area and an outline. When path is null, no
 * labels or charts are built and drawChart returns at once. Callers invoke drawChart and
 * drawLabels separately, so they choose the paint order.
 */
package ip.alexe.phantomtunnel.lens

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.max
import kotlin.math.sqrt

/** Status band: name and rate labels plus a small traffic chart. */
internal class Band(scope: CacheDrawScope, private val path: LensPath?, private val colors: LensPalette, c: LensConfig, measurer: TextMeasurer) {

  private val width = scope.size.width
  private val height = scope.size.height
  /**
   * Fourteen dp in pixels, used as the left and right margin for the labels and the divider line.
   */
  private val pad = scope.density * 14

  private val small = TextStyle(fontSize = 10.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.5.sp)
  private val words: List<Pair<TextLayoutResult, Offset>>

  private val chartIn: Path?; private val chartOut: Path?
  private val lineIn: Path?; private val lineOut: Path?
  private val stripTop: Float
  private val fillIn: Brush; private val fillOut: Brush

  init {
    val w = ArrayList<Pair<TextLayoutResult, Offset>>()
    if (path != null) {
      // Each row value is a vertical centre, not a top; put subtracts half the measured text
      // height. The first row lies halfway down to the lensTop fraction.
      val row0 = c.lensTop * height * 0.5f
      val row1 = c.figuresAt * height
      val row2 = row1 + c.figuresGap * height
      // Blank strings are skipped. The centre lambda receives the measured width and returns the
      // left x: { pad } aligns left, width - pad - it aligns right, and lensCenter * width - it /
      // 2 centres the text.
      fun put(s: String, col: Color, centre: (Float) -> Float, top: Float) {
        if (s.isBlank()) return
        val m = measurer.measure(s, small.copy(color = col), maxLines = 1)
        val x = centre(m.size.width.toFloat())
        w += Pair(m, Offset(x, top - m.size.height / 2f))
      }
      put(path.you.uppercase(), colors.label, { pad }, row0)
      put(path.internet.uppercase(), colors.label, { width - pad - it }, row0)
      put(path.rateOut, colors.sent, { pad }, row1)
      put(path.server, colors.label, { c.lensCenter * width - it / 2f }, row1)
      put(path.rateIn, colors.received, { width - pad - it }, row1)
      put(path.totalOut, colors.sent.copy(alpha = 0.7f), { pad }, row2)
      put(path.health, colors.label.copy(alpha = 0.8f), { c.lensCenter * width - it / 2f }, row2)
      put(path.totalIn, colors.received.copy(alpha = 0.7f), { width - pad - it }, row2)
    }
    words = w

    val inHist = path?.inBps
    val outHist = path?.outBps
    // At least two received samples are needed because buildChart divides the width by size minus
    // one.
    if (inHist != null && outHist != null && inHist.size >= 2) {
      // Both histories share one peak so their heights are comparable. The 256 floor keeps small
      // traffic low: peaks of 100 and 50 give maxv 256, so 100 reaches sqrt(0.39), about 0.63 of
      // chartH.
      val maxv = max(inHist.maxOrNull() ?: 0f, max(outHist.maxOrNull() ?: 0f, 256f))
      val base = height - scope.density * 3
      // The base sits 3 dp above the bottom, and the chart uses 92% of the space between chartTop
      // and the base.
      val chartH = (base - c.chartTop * height) * 0.92f
      chartIn = buildChart(inHist, base, chartH, maxv)
      chartOut = buildChart(outHist, base, chartH, maxv)
      lineIn = buildChart(inHist, base, chartH, maxv, closed = false)
      lineOut = buildChart(outHist, base, chartH, maxv, closed = false)
    } else { chartIn = null; chartOut = null; lineIn = null; lineOut = null }

    stripTop = c.chartTop * height
    // The fills fade from alpha 0.32 at the strip top to 0.02 at the bottom edge.
    fillIn = Brush.verticalGradient(0f to colors.received.copy(alpha = 0.32f), 1f to colors.received.copy(alpha = 0.02f), startY = stripTop, endY = height)
    fillOut = Brush.verticalGradient(0f to colors.sent.copy(alpha = 0.32f), 1f to colors.sent.copy(alpha = 0.02f), startY = stripTop, endY = height)
  }

  /** Area (closed) or line (open) chart of a rate history on a square-root scale. */
  private fun buildChart(hist: FloatArray, base: Float, chartH: Float, maxv: Float,
                         closed: Boolean = true): Path {
    val path = Path()
    val step = width / (hist.size - 1)
    // Values are clamped to 0..maxv before the square root, so v = maxv/4 rises half of chartH.
    fun y(v: Float) = base - chartH * sqrt((v / maxv).coerceIn(0f, 1f))
    path.moveTo(0f, y(hist[0]))
    for (i in 1 until hist.size) {
      val xc = (i - 1) * step
      // The previous sample is the control point and the midpoint to the current sample is the
      // end, which smooths the steps. The curve therefore stops half a step short, and lineTo
      // reaches the right edge.
      path.quadraticTo(xc, y(hist[i - 1]), xc + step / 2f, (y(hist[i - 1]) + y(hist[i])) / 2f)
    }
    path.lineTo(width, y(hist.last()))
    // Closed paths drop to the base on both sides to form a fillable area.
    if (closed) { path.lineTo(width, base); path.lineTo(0f, base); path.close() }
    return path
  }

  fun drawChart(d: DrawScope) {
    if (path == null) return
    d.drawLine(colors.label, Offset(pad, stripTop), Offset(width - pad, stripTop), 1f, alpha = 0.18f)
    val stroke = Stroke(with(d) { 1.5.dp.toPx() })
    // The fills are painted before the outlines so the lines stay on top.
    chartIn?.let { d.drawPath(it, fillIn) }
    chartOut?.let { d.drawPath(it, fillOut) }
    lineIn?.let { d.drawPath(it, colors.received, 0.85f, stroke) }
    lineOut?.let { d.drawPath(it, colors.sent, 0.85f, stroke) }
  }

  fun drawLabels(d: DrawScope) { words.forEach { (l, p) -> d.drawText(l, topLeft = p) } }
}
