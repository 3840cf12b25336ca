package ip.alexe.phantomtunnel.veil

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * VeilMotion — the finger-to-veil spring physics as a standalone engine,
 * without graphics, haptics or navigation. One call per frame updates the
 * veil's geometry: [lead] traces the finger position, [trail] closes the band
 * behind it (both in normalised screen width), [bulge]/[bulgeAt] stretch it
 * around the grabbed point, and [touchLight] is the finger light.
 *
 * The renderer only reads these values.
 */
class VeilMotion {

    companion object {
        // Lead position at which the veil counts as covered, and the lead's
        // resting position once covered.
        const val COVERED_AT = 1.04f
        /**
         * COVER_END lies past COVERED_AT, so the spring crosses the completion line before it
         * slows near its target.
         */
        const val COVER_END = 1.1f

        // Settle thresholds: a fraction of a pixel of normalised motion.
        private const val EPS_X = 0.0008f
        private const val EPS_V = 0.004f
        const val PEEK = 0.03f
        /**
         * A full fade between 0 and 1 takes 0.18 s, and shorter ranges take proportionally less.
         */
        const val FADE_S = 0.18f

        const val OMEGA_DRAG = 34f
        const val OMEGA_SETTLE = 11f
        const val OMEGA_COVER = 9.5f
        const val OMEGA_BULGE = 18f
        const val OMEGA_LIGHT = 14f
    }

    // ---- curtain state (read by the renderer) ------------------------------
    /** Leading edge: trace x. 0 = off-screen left … ~=[COVERED_AT] = covered. */
    var lead = 0f
        private set
    /** Trailing edge: band-x behind the lead. */
    var trail = 0f
        private set
    /** Horizontal finger stretch of the curtain (+ = finger right of trace). */
    var bulge = 0f
        private set
    /** Vertical position of the grabbed point, 0=top … 1=bottom. */
    var bulgeAt = 0.5f
        private set
    /** Width of the stretch around the grabbed point. */
    var spread = 0.28f
        private set
    /** Finger light, 0 … 1. */
    var touchLight = 0f
        private set

    /** Master alpha used by the reduced-motion fade. */
    var opacity = 1f
        private set

    /** Horizontal velocity of the leading seam, normalised width/second. */
    var leadVelocity = 0f
        private set

    var state = VeilState.IDLE
        private set

    /** Called on every state change. */
    var onState: ((VeilState) -> Unit)? = null

    fun busy(): Boolean =
        state == VeilState.COVERING || state == VeilState.COVERED || state == VeilState.REVEALING

    // ---- motion tuning -----------------------------------------------------
    /** Reduced motion: the veil fades instead of moving on springs. */
    var reduced = false
    var physics = VeilPhysics()

    private var omega = OMEGA_SETTLE

    private var leadTarget = 0f
    private var trailTarget = 0f
    private var trailVelocity = 0f
    private var bulgeVelocity = 0f
    private var touchLightTarget = 0f
    private var touchLightVelocity = 0f
    private var fadeTarget = 1f
    private var speed = 0f
    private var fingerAlong = 0f
    private var fingerAcross = 0.5f
    private var commitAt = 0.5f
    private var commitTarget = 0f
    private var cancelTarget = 0f
    private var commitCovers = false
    private var onCovered: (() -> Unit)? = null

    // ---- introspection -----------------------------------------------------
    val coverage: Float
        get() = (minOf(lead, 1f) - maxOf(trail, 0f)).coerceIn(0f, 1f)

    val animating: Boolean
        get() = state == VeilState.DRAGGING || state == VeilState.TOUCH || !settled()

    // ---- transitions -------------------------------------------------------
    /** Finger is on an edge, no recognizer decision yet (lead may breathe [PEEK]). */
    fun touch(fingerAlong: Float, fingerAcross: Float) {
        if (busy()) return
        this.fingerAlong = fingerAlong; this.fingerAcross = fingerAcross
        bulgeAt = fingerAcross
        // A touch from REST cancels back to where the veil already rests. From any other state it
        // cancels to fully off-screen.
        cancelTarget = if (state == VeilState.REST) leadTarget else 0f
        // Sets commitAt to Float.MAX_VALUE so a release that has no beginDrag after the touch can
        // never reach it, and always cancels.
        commitAt = Float.MAX_VALUE; commitCovers = false
        if (!reduced) {
            touchLightTarget = 1f
            // Only pushes the lead outward. A lead already past PEEK is left where it is.
            if (lead < PEEK) leadTarget = PEEK
            omega = physics.settle
        }
        set(VeilState.TOUCH)
    }

    /** A drag has begun: the lead follows the finger until release. */
    fun beginDrag(commitAt: Float, commitTarget: Float, cancelTarget: Float, commitCovers: Boolean,
                  onCovered: (() -> Unit)? = null) {
        this.commitAt = commitAt; this.commitTarget = commitTarget
        this.cancelTarget = cancelTarget; this.commitCovers = commitCovers
        this.onCovered = onCovered
        // A drag always starts the band from the left edge.
        trail = 0f; trailTarget = 0f
        set(VeilState.DRAGGING)
    }

    /** 1:1 hand-in-hand lead tracking (along-progress, normalised) + bulge offset. */
    fun drag(along: Float, across: Float, vAlong: Float, vAcross: Float) {
        if (state != VeilState.DRAGGING) return
        fingerAlong = along.coerceIn(0f, COVER_END)
        fingerAcross = across.coerceIn(0f, 1f)
        speed = abs(vAlong) + abs(vAcross) * 0.5f
        leadTarget = fingerAlong
        omega = physics.drag
        if (reduced) {
            // Reduced mode integrates no springs, so the lead jumps to the finger and carries no
            // velocity.
            lead = fingerAlong
            leadVelocity = 0f
        }
    }

    /** Release: commit toward [commitTarget] (covering ⇒ [cover]), else cancel. */
    fun release(leadVelocity: Float): Boolean {
        if (state != VeilState.DRAGGING && state != VeilState.TOUCH) return false
        set(VeilState.RELEASED)
        touchLightTarget = 0f; speed = 0f
        // The decision uses the lead's projected position, not where it stands.
        val projected = lead + leadVelocity * 0.16f
        // The projection is lead + velocity × 0.16 s. With lead 0.4, velocity 2/s and commitAt
        // 0.5, the projection is 0.72, so the release commits. The finger must also have moved
        // past PEEK.
        val commit = projected >= commitAt && fingerAlong > PEEK
        val target = if (commit) commitTarget else cancelTarget
        if (!reduced) this.leadVelocity = leadVelocity
        if (commit && commitCovers) coverTo(onCovered) // hands to COVERING/COVERED
        else { onCovered = null; settleTo(target) }
        return commit
    }

    /** Covers the screen and calls [then] once it is covered. */
    fun cover(then: () -> Unit) {
        trail = 0f; trailTarget = 0f; coverTo(then)
    }

    /** Drives the lead to [COVER_END]; [then] runs once the veil is covered. */
    private fun coverTo(then: (() -> Unit)?) {
        onCovered = then
        leadTarget = COVER_END
        omega = physics.cover
        touchLightTarget = 0f
        if (reduced) {
            // A lead at or below PEEK shows almost nothing, so the veil fades in from zero instead
            // of popping to full.
            if (lead <= PEEK) opacity = 0f
            lead = COVER_END; leadVelocity = 0f; fadeTarget = 1f
        } else {
            // Example: lead 0.9, velocity 5, target 1.1, omega 9.5 gives a cap of 0.2 × 9.5 = 1.9.
            leadVelocity = noOvershoot(lead, leadVelocity, leadTarget, omega)
        }
        set(VeilState.COVERING)
    }

    /**
     * Caps a velocity heading toward the target so the spring does not carry
     * the position past it.
     */
    private fun noOvershoot(position: Float, velocity: Float, target: Float,
                            frequency: Float): Float {
        val distance = position - target
        val inward = (distance < 0f && velocity > 0f) || (distance > 0f && velocity < 0f)
        if (!inward) return velocity
        val settling = abs(distance) * frequency
        // Only velocity moving toward the target is capped, to |distance| × frequency. Velocity
        // moving away passes through unchanged.
        return if (abs(velocity) > settling) if (velocity > 0f) settling else -settling
        else velocity
    }

    /** Jumps straight to the covered state, with no motion left over. */
    fun setCovered() {
        trail = 0f; trailTarget = 0f; lead = COVER_END; leadTarget = COVER_END
        leadVelocity = 0f; trailVelocity = 0f; bulge = 0f
        bulgeVelocity = 0f; opacity = 1f; fadeTarget = 1f
        onCovered = null; set(VeilState.COVERED)
    }

    /**
     * Begin uncovering: [RevealMode.CONTINUE] moves the trail up behind the
     * lead, any other mode retracts the lead.
     */
    fun reveal(mode: RevealMode) {
        if (state != VeilState.COVERED && state != VeilState.COVERING) return
        onCovered = null
        omega = physics.cover
        if (reduced) fadeTarget = 0f
        else if (mode == RevealMode.CONTINUE) { trailTarget = COVER_END; leadTarget = COVER_END }
        else leadTarget = 0f
        set(VeilState.REVEALING)
    }

    /** Settle [lead] to a resting [leadTarget] (e.g. a hair of edge peek). */
    fun settleTo(leadTarget: Float) {
        trail = 0f; trailTarget = 0f
        this.leadTarget = leadTarget; omega = physics.settle
        touchLightTarget = 0f
        if (reduced) {
            leadVelocity = 0f
            if (leadTarget > 0f) { if (lead <= 0f) opacity = 0f; lead = leadTarget; fadeTarget = 1f }
            else fadeTarget = 0f
        } else leadVelocity = noOvershoot(lead, leadVelocity, leadTarget, omega)
        set(VeilState.SETTLING)
    }

    /** Clear curtain, seam and deformation after a transition completes. */
    fun reset() {
        lead = 0f; trail = 0f; leadTarget = 0f; trailTarget = 0f
        leadVelocity = 0f; trailVelocity = 0f; bulge = 0f
        bulgeVelocity = 0f; touchLight = 0f; touchLightTarget = 0f
        touchLightVelocity = 0f; opacity = 1f; fadeTarget = 1f
        onCovered = null; set(VeilState.IDLE)
    }

    /**
     * Advance one frame. Returns true while the curtain is still animating
     * (consumer should keep frames coming).
     */
    fun step(dt: Float): Boolean {
        // A 200 ms hitch advances only 50 ms. A negative dt becomes a zero step.
        val h = dt.coerceIn(0f, 0.05f) // hitch-safe integration step
        if (reduced) stepFade(h) else {
            spring(lead, leadVelocity, leadTarget, omega, h).let { (x, v) -> lead = x; leadVelocity = v }
            spring(trail, trailVelocity, trailTarget, omega, h).let { (x, v) -> trail = x; trailVelocity = v }
            stepDeformation(h)
        }
        return advanceState()
    }

    // ---- internals ---------------------------------------------------------
    private fun stepDeformation(h: Float) {
        if (state == VeilState.DRAGGING) {
            // While dragging the bulge reaches exactly to the finger, the grab
            // point glides toward the finger, and speed widens the stretch.
            bulge = fingerAlong - lead; bulgeVelocity = 0f
            // Frame-rate independent smoothing with a 0.06 s time constant. At h = 0.016 it covers
            // about 23% of the gap.
            bulgeAt += (fingerAcross - bulgeAt) * (1f - exp(-h / 0.06f))
            // The spread runs from 0.24 at rest to 0.38 at a speed of 2.5/s or more.
            spread = 0.24f + 0.14f * min(1f, speed / 2.5f)
        } else {
            spring(bulge, bulgeVelocity, 0f, physics.bulge, h).let { (x, v) -> bulge = x; bulgeVelocity = v }
            spread += (0.28f - spread) * (1f - exp(-h / 0.2f))
        }
        spring(touchLight, touchLightVelocity, touchLightTarget, physics.light, h).let { (x, v) ->
            touchLight = x.coerceIn(0f, 1f); touchLightVelocity = v
        }
    }

    private fun stepFade(h: Float) {
        val delta = h / FADE_S
        opacity = if (opacity < fadeTarget) min(fadeTarget, opacity + delta)
        else max(fadeTarget, opacity - delta)
        bulge = 0f; touchLight = 0f
    }

    private fun advanceState(): Boolean = when (state) {
        VeilState.COVERING -> {
            val complete = if (reduced) opacity >= 1f
            else lead - maxOf(0f, -bulge) >= COVERED_AT
            if (complete) {
                lead = COVER_END; leadTarget = COVER_END; leadVelocity = 0f; set(VeilState.COVERED)
                // onCovered is cleared before it runs, so a reveal or cover started inside it
                // cannot fire it twice.
                onCovered?.also { onCovered = null }?.invoke()
                // If the callback moved the state on, for example by calling reveal, keep frames
                // coming.
                state != VeilState.COVERED && animating
            } else animating
        }
        VeilState.REVEALING -> {
            val retired = if (reduced) opacity <= 0f
            else coverage <= 0.0005f && settled()
            if (retired) { reset(); false } else animating
        }
        VeilState.SETTLING, VeilState.RELEASED -> {
            if (settled()) {
                // Snaps away the sub-EPS_X residue. A lead within 0.0005 of zero counts as IDLE,
                // and reset clears everything else.
                lead = leadTarget
                set(if (lead <= 0.0005f) VeilState.IDLE else VeilState.REST)
                if (state == VeilState.IDLE) reset()
                false
            } else animating
        }
        else -> animating
    }

    /** True once every spring has come to rest at its target. */
    private fun settled(): Boolean = if (reduced) opacity == fadeTarget
    else abs(lead - leadTarget) < EPS_X && abs(leadVelocity) < EPS_V
            && abs(trail - trailTarget) < EPS_X && abs(trailVelocity) < EPS_V
            && abs(bulge) < EPS_X && abs(bulgeVelocity) < EPS_V
            && abs(touchLight - touchLightTarget) < 0.01f

    private fun set(next: VeilState) {
        // onState fires only on real changes, never for a repeated state.
        if (state == next) return
        state = next
        onState?.invoke(next)
    }

    /**
     * Critically damped spring step (closed-form — unconditionally stable for
     * any dt): x'' = omega² (target − x) − 2 omega x'.
     */
    private fun spring(x: Float, v: Float, target: Float, omega: Float, h: Float): Pair<Float, Float> {
        val displacement = x - target
        val decay = exp(-omega * h)
        val coefficient = v + omega * displacement
        // Example: x 0, v 0, target 1, omega 10, h 0.016 gives decay ≈ 0.852 and a new x ≈ 0.012,
        // v ≈ 1.36.
        val nx = displacement * decay + coefficient * h * decay + target
        val nv = (v - omega * coefficient * h) * decay
        return nx to nv
    }
}
