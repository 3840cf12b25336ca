/*
 * A ScrollView whose measured height is capped at maxHeightDp converted to pixels when that value
 * is positive.
 */
package ip.alexe.phantomtunnel

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    /** Maximum height in dp; 0 or less means no limit. */
    var maxHeightDp = 180

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, 180 dp at density 2.0 gives 360 px; toInt truncates fractions.
        val maxPx = (maxHeightDp * resources.displayMetrics.density).toInt()
        val adjusted = if (maxPx > 0) {
            // In this branch the parent's height spec is replaced, so the view gets up to maxPx.
            MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, adjusted)
    }
}
