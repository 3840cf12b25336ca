package ip.alexe.phantomtunnel.lens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/**
 * Hourglass-shaped lens geometry scaled to the panel: rims, waist and the
 * outline paths built from mirrored flanks.
 */
internal class Hourglass(
    scaleX: Float,
    scaleY: Float,
    c: LensConfig,
) {
    /**
     * Config fields are panel fractions: x values scale by scaleX, y values by scaleY.
     */
    private val cx = c.lensCenter * scaleX
    private val rx = c.rimHalfWidth * scaleX
    val waistHalf = c.waistHalfWidth * scaleX
    /**
     * Rims are flattened ellipses, 22% as tall as they are wide; for example, rx 34 gives ry about
     * 7.5.
     */
    private val ry = rx * 0.22f
    val top = c.lensTop * scaleY
    val bottom = c.lensBottom * scaleY
    private val mid = (top + bottom) / 2f

    val left = cx - rx
    val right = cx + rx
    val waist = Offset(cx, mid)

    val topRim = Rect(left, top - ry, right, top + ry)
    val bottomRim = Rect(left, bottom - ry, right, bottom + ry)

    /** Closed hourglass outline: wide rims, narrow waist. */
    val body = run {
        val path = Path()
        path.moveTo(left, top)
        side(path, -1f, rx, waistHalf, upper = true)
        path.lineTo(right, bottom)
        // The right flank runs bottom to top, so the outline stays one loop that close() returns
        // to (left, top).
        side(path, 1f, rx, waistHalf, upper = false)
        path.close()
        path
    }

    /** Just the two flanks, without rim closures. */
    val sides = run {
        val path = Path()
        path.moveTo(left, top)
        side(path, -1f, rx, waistHalf, upper = true)
        // The move keeps the two flanks unjoined, and both run top to bottom.
        path.moveTo(right, top)
        side(path, 1f, rx, waistHalf, upper = true)
        path
    }

    /** Inner, narrower pair of flanks echoing the body. */
    val facets = run {
        val path = Path()
        val fx = rx * 0.5f
        val inset = ry * 0.85f
        // Each flank starts where side() expects, at (cx ± fx, top + inset).
        path.moveTo(cx - fx, top + inset)
        side(path, -1f, fx, waistHalf * 0.45f, upper = true, inset = inset)
        path.moveTo(cx + fx, top + inset)
        side(path, 1f, fx, waistHalf * 0.45f, upper = true, inset = inset)
        path
    }

    /**
     * Appends one flank (left for sign -1, right for sign 1) through the waist:
     * from top to bottom when [upper], otherwise from bottom to top.
     */
    private fun side(
        path: Path,
        sign: Float,
        halfAtRim: Float,
        waist: Float,
        upper: Boolean,
        inset: Float = 0f,
    ) {
        val iTop = top + inset
        val iBottom = bottom - inset
        // With top 100 and bottom 600, mid is 350 and upH is 250, so the first control point sits
        // at y 212.5.
        val upH = mid - iTop
        val downH = iBottom - mid
        if (upper) {
            // Both control points next to the waist share its x, giving a vertical tangent, so the
            // two curves meet smoothly.
            path.cubicTo(
                cx + sign * halfAtRim * 0.92f, iTop + upH * 0.45f,
                cx + sign * waist, mid - upH * 0.3f, cx + sign * waist, mid,
            )
            path.cubicTo(
                cx + sign * waist, mid + downH * 0.3f,
                cx + sign * halfAtRim * 0.92f, iBottom - downH * 0.45f, cx + sign * halfAtRim, iBottom,
            )
        } else {
            path.cubicTo(
                cx + sign * halfAtRim * 0.92f, iBottom - downH * 0.45f,
                cx + sign * waist, mid + downH * 0.3f, cx + sign * waist, mid,
            )
            path.cubicTo(
                cx + sign * waist, mid - upH * 0.3f,
                cx + sign * halfAtRim * 0.92f, iTop + upH * 0.45f, cx + sign * halfAtRim, iTop,
            )
        }
    }
}
