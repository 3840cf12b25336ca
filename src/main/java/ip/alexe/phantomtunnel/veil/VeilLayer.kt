package ip.alexe.phantomtunnel.veil

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min

/**
 * One view drawn over the whole window that plays the veil transition and,
 * with a sheet on the edge, hosts an edge-swipe panel.
 *
 * Idle and untouched it consumes nothing: taps and horizontal paging pass
 * straight to the content. A touch that starts within [edgeZone] of an
 * enabled edge is watched, followed once it turns into a sideways pull, and
 * released into the motion.
 */
@SuppressLint("ViewConstructor")
class VeilLayer(private val activity: Activity) : FrameLayout(activity) {

    /** Invoked when a back pull from the left edge completes its cover. */
    var onBackCovered: (() -> Unit)? = null
    var detach: (() -> Unit)? = null

    /** Supplied lazily, at the instant the panel should appear.
     * (Pull from the right edge.) */
    var sheetEdge: (() -> VeilSheet?)? = null

    /** Whether a pull from the left edge plays the back transition. */
    var backEdge: Boolean = false

    var arriving: Boolean = false

    /** Side the veil comes from. */
    var direction: VeilDirection = VeilDirection.FromRight
        /**
         * Changed only by this class, on gesture or transport calls.
         */
        private set

    val motion = VeilMotion()
    private val renderer = VeilRenderer(activity)
    private val dp = resources.displayMetrics.density

    private val sheet = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = GONE
    }
    private var sheetTitle: TextView? = null
    private var sheetFraction = 0f

    private var tracking = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var breathing = false
    private var velocity: VelocityTracker? = null

    private val slop = ViewConfiguration.get(activity).scaledTouchSlop
    /**
     * Touch zone on each edge, e.g. 66px at density 3.
     */
    private val edgeZone = 22f * dp

    init {
        // Lets the layer paint its own frames although it has no background.
        setWillNotDraw(false)
        // The layer itself is skipped by accessibility; only the panel's items are offered.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(sheet, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        // Every state change of the motion goes through onStateChanged.
        motion.onState = { onStateChanged(it) }
        refreshEnvironment()
    }

    // --- lifecycle ----------------------------------------------------

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the frame loop and frees the tracker; track obtains a new one on the next event.
        removeCallbacks(frame)
        looping = false
        velocity?.recycle()
        velocity = null
    }

    /** Re-reads the system animator setting and the chosen style. Physics and
     * reduced motion are only changed while idle. */
    private fun refreshEnvironment() {
        // False when the system animator duration scale is zero.
        val reduced = !ValueAnimator.areAnimatorsEnabled()
        val style = VeilSettings.style(activity) ?: VeilStyles.SILK
        // Physics and reduced motion stay fixed until idle, so a running transition never switches
        // mid-way.
        if (motion.state == VeilState.IDLE) {
            motion.reduced = reduced
            motion.physics = style.physics   // fixed for the run of a transition
        }
        // Reduced motion always forces the LOW tier.
        renderer.tier = if (reduced) VeilTier.LOW else VeilTier.forContext(activity)
        renderer.material = style.material(activity)
        renderer.look = style.look
    }

    /** The frame loop runs only while the motion has frames left. */
    private var looping = false
    private var lastFrame = 0L

    private val frame = object : Runnable {
        override fun run() {
            val now = android.os.SystemClock.elapsedRealtimeNanos()
            // Seconds since the previous frame, e.g. 16.7ms gives 0.0167.
            val dt = (now - lastFrame) / 1_000_000_000f
            lastFrame = now
            val alive = motion.step(dt)
            onFrame()
            // The loop reposts only while step reports frames left.
            if (alive) postOnAnimation(this) else looping = false
        }
    }

    private fun wake() {
        if (!looping) {
            looping = true
            // Restarts the clock so the first dt is measured from this wake, not from an old
            // frame.
            lastFrame = android.os.SystemClock.elapsedRealtimeNanos()
            postOnAnimation(frame)
        }
        invalidate()
    }

    private fun onStateChanged(state: VeilState) {
        if (state == VeilState.IDLE) {
            // Back at idle: the panel is emptied and hidden, the content lands at rest, and
            // settings deferred during the run are applied.
            sheetFraction = 0f
            sheet.visibility = GONE
            sheet.removeAllViews()
            applyParallax()   // land the content at x = 0
            refreshEnvironment()
        }
        // The content is hidden from accessibility while the veil is active.
        contentView()?.importantForAccessibility =
            if (state == VeilState.IDLE) IMPORTANT_FOR_ACCESSIBILITY_AUTO
            else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    // --- per-frame writes: a few properties on views that already exist ----

    private fun onFrame() {
        applyParallax()
        applySheetReveal()
        invalidate()
    }

    private fun contentView(): View? = activity.findViewById<View>(android.R.id.content)

    /** Shifts the content slightly away from the cover as it advances. */
    private fun applyParallax() {
        val content = contentView() ?: return
        if (motion.state != VeilState.IDLE && renderer.tier != VeilTier.LOW
            && renderer.look.parallax && direction !is VeilDirection.Radial
        ) {
            // At most 6dp at full coverage, e.g. coverage 0.5 at density 2 gives 6px.
            val shift = motion.coverage * (6f * dp)
            when (direction) {
                VeilDirection.FromLeft -> content.translationX = shift
                VeilDirection.FromRight -> content.translationX = -shift
                VeilDirection.FromTop -> content.translationY = shift
                VeilDirection.FromBottom -> content.translationY = -shift
                else -> {}
            }
            return
        }
        content.translationX = 0f
        content.translationY = 0f
    }

    /** Per-child reveal: items fade in and slide into place, pulled ahead by a
     * bump of the motion centred at [VeilMotion.bulgeAt]. */
    private fun applySheetReveal() {
        if (sheetFraction <= 0f || sheet.visibility != VISIBLE) return
        // Share of the target width shown so far; above 1 while the panel overshoots.
        val shown = (motion.lead / sheetFraction)
        // Goes from 1 down to 0 as shown runs from 1 to 1.25.
        val fade = 1f - smoothstep(1f, 1.25f, shown)                            // overshoot fades the items
        val alpha = motion.opacity * (smoothstep(0.2f, 0.5f, shown) * fade)
        val alphaSecondary = motion.opacity * (smoothstep(0.8f, 1.0f, shown) * fade) // secondary arrives later

        val sheetWidth = width.toFloat()
        val h = height.toFloat().coerceAtLeast(1f)
        // Items slide in from the side the panel opens on.
        val sign = if (direction == VeilDirection.FromLeft) -1f else 1f

        sheet.translationX = 0f   // the shell holds; the inside lands
        for (i in 0 until sheet.childCount) {
            val child = sheet.getChildAt(i)
            child.alpha = if (child.tag == SECONDARY) alphaSecondary else alpha
            val top = (child.top + sheet.top).toFloat()
            // Gaussian weight of the child's centre, as a fraction of the view height, from
            // bulgeAt: 1 at bulgeAt, falling off over a scale of spread.
            val bump = exp(-sq(((child.height / 2f + top) / h - motion.bulgeAt) / motion.spread))
            val reach = motion.bulge * bump + motion.lead
            // Offset still to travel: (fraction - min(reach, fraction)) of the view width. With
            // fraction 0.64, reach 0.32 and width 1000 the child sits 320px out; once reach
            // reaches fraction it rests at 0.
            child.translationX = (sheetFraction - min(reach, sheetFraction)) * sign * sheetWidth
        }
    }

    /** Hermite smoothstep of [s] between [from] and [to]. */
    private fun smoothstep(from: Float, to: Float, s: Float): Float {
        val t = ((s - from) / (to - from)).coerceIn(0f, 1f)
        // 3t² − 2t³; t = 0.5 gives 0.5.
        return (3f - t * 2f) * (t * t)
    }

    private fun sq(f: Float): Float = f * f

    // --- gestures -----------------------------------------------------

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While a transition runs every touch is intercepted and consumed, so nothing reaches the
        // content underneath.
        if (motion.busy()) return true  // taps die while it runs
        if (!sheetOpen) return false    // idle: the screen scrolls as it always did
        track(ev)
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; dragging = false
                // A down on the scrim is intercepted so its up lands in onTouchEvent and closes
                // the sheet.
                !insideSheet(ev.x)      // scrim taps close; taps inside reach the sheet
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && sideways(ev)) {
                startSheetDrag(ev); true
            } else dragging
            else -> dragging
        }
    }

    /** Edge swipes: from the left the back cover follows the finger, from the
     * right the sheet supplied by [sheetEdge] is pulled out. */
    fun edgeEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = false; dragging = false
                if (motion.state != VeilState.IDLE) return false
                val w = width.toFloat()
                val back = backEdge && ev.x <= edgeZone
                // When both zones match, the back edge wins.
                val sheet = sheetEdge != null && ev.x >= w - edgeZone
                if (!back && !sheet) return false
                refreshEnvironment()
                direction = if (back) VeilDirection.FromLeft else VeilDirection.FromRight
                downX = ev.x; downY = ev.y
                track(ev, reset = true)
                tracking = true
                // The touch is placed at the left edge, at the finger's height as a share of the
                // view.
                motion.touch(0f, ev.y / height.coerceAtLeast(1))
                wake()
                // Not consumed yet, so a parent can still claim a vertical scroll.
                return false   // watch, don't steal yet: the parent may need it
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                track(ev)
                if (dragging) feedDrag(ev) else {
                    val opening =
                        if (direction == VeilDirection.FromLeft) ev.x - downX > slop else downX - ev.x > slop
                    // Horizontal travel must beat vertical by 1.3×: dx 40 with dy 30 passes (40 >
                    // 39).
                    if (opening && abs(ev.x - downX) > abs(ev.y - downY) * 1.3f) {
                        dragging = true
                        if (direction == VeilDirection.FromLeft) motion.beginDrag(0.42f, 1.1f, 0f, true) {
                            onBackCovered?.invoke()
                        } else {
                            // A null sheet from the supplier abandons this gesture: the touch is
                            // released as an unfinished one and the rest of its events are ignored.
                            val built = sheetEdge?.invoke() ?: run {
                                tracking = false; dragging = false; motion.release(0f); wake(); return false
                            }
                            VeilSettings.markEdgeUsed(context)
                            buildSheet(built, fraction = 0.64f)
                            motion.beginDrag(0.3f, 0.64f, 0f, false)
                        }
                    } else return false
                    feedDrag(ev)
                }
                return true   // the stream is taken: the content steps away
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!tracking) return false
                val was = dragging
                tracking = false; dragging = false
                // A touch that never became a drag is released with zero velocity so the motion
                // falls back.
                if (was) endDrag() else { motion.release(0f); wake() }
                // The up is consumed only when a drag took place.
                return was
            }
        }
        return false
    }

    /** Drags and taps on the open sheet and its scrim. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (motion.busy()) return true
        if (!sheetOpen && !dragging) return false
        track(ev)
        when (ev.actionMasked) {
            // Consuming the down keeps the later events of this stream coming here.
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; dragging = false; return true }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && sideways(ev)) startSheetDrag(ev)
                if (dragging) feedDrag(ev)
                return true
            }
            MotionEvent.ACTION_UP -> {
                when {
                    dragging -> endDrag()
                    !insideSheet(ev.x) -> closeSheet()   // tap outside closes
                }
                dragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag is released like a lift-off.
                if (dragging) endDrag(); dragging = false
                return true
            }
        }
        return true
    }

    // --- transport ----------------------------------------------------

    fun cover(from: VeilDirection, then: () -> Unit) {
        refreshEnvironment()
        // An open sheet covered from its own side continues from where it stands; any other cover
        // restarts from idle.
        if (!sheetOpen || from != direction) {
            direction = from
            if (motion.state != VeilState.IDLE) motion.reset()
        }
        motion.cover(then)
        wake()
    }

    fun reveal(mode: RevealMode, from: VeilDirection = direction) {
        // Only a cover in progress or complete can be revealed.
        if (motion.state != VeilState.COVERED && motion.state != VeilState.COVERING) return
        direction = from
        motion.reveal(mode)
        wake()
    }

    fun setCovered(from: VeilDirection) {
        refreshEnvironment()
        direction = from
        motion.setCovered()
        invalidate()
    }

    fun openSheet(spec: VeilSheet, from: VeilDirection = VeilDirection.FromRight,
                  fraction: Float = 0.64f) {
        if (motion.busy()) return
        refreshEnvironment()
        direction = from
        buildSheet(spec, fraction)
        motion.settleTo(fraction)
        wake()
    }

    fun closeSheet() {
        if (!sheetOpen) return
        // Cancels a pending breathe so it cannot reopen the closing panel.
        breathing = false
        motion.settleTo(0f)
        wake()
    }

    /** Replaces the open sheet's content with a fade while the panel briefly
     * opens wider and settles back. */
    fun swapSheet(spec: VeilSheet) {
        if (!sheetOpen) { openSheet(spec); return }
        // Reduced motion turns both fades into instant swaps.
        val beat = if (motion.reduced) 0L else 140L
        sheet.animate().alpha(0f).setDuration(beat).withEndAction {
            // Rebuilt while invisible, at the width the panel already has.
            buildSheet(spec, sheetFraction)
            sheet.alpha = 0f
            sheet.animate().alpha(1f)
                .setDuration(if (motion.reduced) 0L else 260L).start()
        }.start()
        if (!motion.reduced) {
            breathing = true
            // Opens 5% wider, e.g. 0.64 to 0.672, then settles back after 160ms unless the sheet
            // closed or a drag cleared breathing.
            motion.settleTo(sheetFraction * 1.05f)   // breathe wider, then settle
            postDelayed({
                if (breathing && sheetOpen) { breathing = false; motion.settleTo(sheetFraction); wake() }
            }, 160)
            wake()
        }
    }

    /** Opens the panel a hair and closes it again, showing that it is there. */
    fun hint(from: VeilDirection = VeilDirection.FromRight) {
        if (motion.state != VeilState.IDLE) return
        refreshEnvironment()
        direction = from
        motion.settleTo(HINT_OPEN)
        wake()
        postDelayed({
            // Closes only if no sheet was built in the meantime and the motion is still resting or
            // settling.
            if ((motion.state == VeilState.REST || motion.state == VeilState.SETTLING) && sheetFraction == 0f) {
                motion.settleTo(0f); wake()  // open a hair, nothing moved, close
            }
        }, 650)
    }

    /**
     * True only with a built panel and the motion in one of the sheet's states.
     */
    val sheetOpen: Boolean
        get() = sheetFraction > 0f && (motion.state == VeilState.REST ||
            motion.state == VeilState.SETTLING || motion.state == VeilState.TOUCH ||
            motion.state == VeilState.DRAGGING || motion.state == VeilState.RELEASED)

    // --- painting -------------------------------------------------------

    private fun scrimAmount(): Float {
        if (sheetFraction <= 0f) return 0f
        return when {
            // The scrim follows the panel's opening; while covering it fades as lead goes from the
            // panel width to full.
            sheetOpen -> (motion.lead / sheetFraction).coerceIn(0f, 1f)
            motion.state == VeilState.COVERING ->
                1f - smoothstep(sheetFraction, 1f, motion.lead)
            else -> 0f
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        renderer.draw(canvas, width.toFloat(), height.toFloat(), motion, direction, scrimAmount())
        // Children paint after the renderer so the panel sits above the scrim.
        super.dispatchDraw(canvas)   // the panel paints on top of the scrim
    }

    // --- building -----------------------------------------------------

    private fun buildSheet(spec: VeilSheet, fraction: Float) {
        sheetFraction = fraction
        sheet.removeAllViews()
        val pal = renderer.material
        // Before the first layout the display width stands in, e.g. 1080 × 0.64 gives 691px.
        val widthPx = (width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) * fraction
        val params = sheet.layoutParams as LayoutParams
        params.width = widthPx.toInt()
        params.gravity = (if (direction == VeilDirection.FromLeft) Gravity.START else Gravity.END)
        // Top inset keeps the title clear of the status bar.
        val insetTop = rootWindowInsets?.systemWindowInsetTop ?: 0
        sheet.setPadding((24 * dp).toInt(), insetTop + (28 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt())

        sheetTitle = spec.title?.let { title ->
            TextView(activity).apply {
                text = title; setTextColor(pal.contentSecondary); textSize = 13f; letterSpacing = 0.04f
                // Tagged so applySheetReveal gives it the later secondary fade.
                tag = SECONDARY
                setPadding(0, 0, 0, (16 * dp).toInt())
            }.also { sheet.addView(it) }
        }
        for (item in spec.items) {
            sheet.addView(TextView(activity).apply {
                text = item.label
                setTextColor(if (item.secondary) pal.contentSecondary else pal.content)
                textSize = if (item.secondary) 14f else 17f
                gravity = Gravity.CENTER_VERTICAL
                minHeight = (52 * dp).toInt()
                isClickable = true; isFocusable = true
                val out = android.util.TypedValue()
                activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, out, true)
                setBackgroundResource(out.resourceId)
                setOnClickListener { item.onClick() }
            })
        }
        spec.footer?.let { footer ->
            sheet.addView(TextView(activity).apply {
                text = footer; setTextColor(pal.contentSecondary); textSize = 13f
                tag = SECONDARY; setPadding(0, (20 * dp).toInt(), 0, 0)
            })
        }
        sheet.visibility = VISIBLE
        sheet.alpha = 1f
        // Places the items for the current progress before the next frame.
        applySheetReveal()   // place the items for the current progress straight away
    }

    // --- internals ----------------------------------------------------

    private fun startSheetDrag(ev: MotionEvent) {
        dragging = true; breathing = false
        // A drag on the open sheet starts from its present width.
        motion.beginDrag(sheetFraction * 0.5f, sheetFraction, 0f, false)
        feedDrag(ev)
        // Stops the parent from claiming the rest of this drag.
        parent?.requestDisallowInterceptTouchEvent(true)   // keep the parent from stealing the drag
        wake()
    }

    /** The finger's progress measured from the leading edge, whichever side
     * the panel opens from, with velocities normalised to the view size. */
    private fun feedDrag(ev: MotionEvent) {
        val w = width.toFloat().coerceAtLeast(1f); val h = height.toFloat().coerceAtLeast(1f)
        // Progress from the leading edge, e.g. x = 800 of 1000 from the right gives 0.2.
        val progress = (if (direction == VeilDirection.FromLeft) ev.x else w - ev.x) / w
        val vx: Float; val vy: Float
        val v = velocity
        if (v != null) {
            // Pixels per second, divided below into view sizes per second.
            v.computeCurrentVelocity(1000)
            // Sign flipped so opening movement is positive from either side.
            vx = (if (direction == VeilDirection.FromLeft) v.xVelocity else -v.xVelocity) / w
            vy = v.yVelocity / h
        } else {
            vx = 0f; vy = 0f
        }
        motion.drag(progress, ev.y / h, vx, vy)
        wake()
    }

    private fun endDrag() {
        val w = width.toFloat().coerceAtLeast(1f)
        val v = velocity
        val vx = if (v != null) {
            v.computeCurrentVelocity(1000)
            (if (direction == VeilDirection.FromLeft) v.xVelocity else -v.xVelocity) / w
        } else 0f
        motion.release(vx)
        wake()
    }

    private fun insideSheet(x: Float): Boolean {
        val w = width.toFloat()
        val edge = w * motion.lead
        return if (direction == VeilDirection.FromLeft) x <= edge else x >= w - edge
    }

    private fun sideways(ev: MotionEvent): Boolean {
        val dx = ev.x - downX; val dy = ev.y - downY
        return abs(dx) > slop && abs(dx) > abs(dy) * 1.3f
    }

    private fun track(ev: MotionEvent, reset: Boolean = false) {
        val v = velocity ?: VelocityTracker.obtain().also { velocity = it }
        // A new gesture drops the velocity of the previous one.
        if (reset || ev.actionMasked == MotionEvent.ACTION_DOWN) v.clear()
        v.addMovement(ev)
    }

    private fun updateGestureExclusion() {
        // Gesture exclusion exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // A 200dp strip centred vertically on each enabled edge, edgeZone wide.
        val h = (200 * dp).toInt()
        val top = (height - h) / 2
        val w = edgeZone.toInt()
        val rects = mutableListOf<Rect>()
        if (backEdge) rects += Rect(0, top, w, top + h)
        if (sheetEdge != null) rects += Rect(width - w, top, width, top + h)
        systemGestureExclusionRects = rects
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Recomputed on every layout because the rects depend on the size.
        updateGestureExclusion()
    }

    private companion object {
        /** How far [hint] opens the panel. */
        const val HINT_OPEN = 0.06f
        const val SECONDARY = "veil:secondary"
    }
}
