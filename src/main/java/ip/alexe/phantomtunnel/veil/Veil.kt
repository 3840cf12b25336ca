package ip.alexe.phantomtunnel.veil

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import java.util.Collections
import java.util.WeakHashMap

/**
 * Phantom's transitions and sheets: a window-level layer that covers the app while
 * Activities change, with the system's window animations turned off.
 */
object Veil {
    private const val EXTRA_ARRIVE = "ip.alexe.phantomtunnel.veil.ARRIVE"
    private const val EXTRA_X = "ip.alexe.phantomtunnel.veil.X"
    private const val EXTRA_Y = "ip.alexe.phantomtunnel.veil.Y"
    private const val ARRIVED_CODE = "ip.alexe.phantomtunnel.veil.ARRIVED"
    private const val TAG = "phantom:veil"

    /**
     * Weak keys, so this set never keeps a destroyed or leaked Activity alive. Entries are also
     * dropped on destroy.
     */
    private val live = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Holds a sheet registered before the layer exists, or across a detach, so that a later attach
     * can pick it up again.
     */
    private val sheetEdges = WeakHashMap<Activity, () -> VeilSheet?>()

    /**
     * The direction a finishing Activity left in, taken once at the next resume to
     * reveal from.
     */
    private var returning: VeilDirection? = null

    /** Hooks every Activity of [app]: tracks live ones and attaches the layer while a style is chosen. */
    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                live += activity
                if (VeilSettings.style(activity) != null) attach(activity, bundle)
            }

            override fun onActivityResumed(activity: Activity) = resumed(activity)
            override fun onActivityDestroyed(activity: Activity) {
                live -= activity
                sheetEdges.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
        })
    }

    /** Register the sheet an edge swipe opens over [activity]. */
    fun sheetEdge(activity: Activity, sheet: () -> VeilSheet?) {
        sheetEdges[activity] = sheet
        layer(activity)?.sheetEdge = sheet
    }

    private fun attach(activity: Activity, bundle: Bundle?) {
        val decor = activity.window?.decorView as? ViewGroup ?: return
        val window = activity.window
        val layer = VeilLayer(activity).apply { tag = TAG }
        decor.addView(layer, ViewGroup.LayoutParams(-1, -1))
        // The window callback is wrapped so every touch passes through EdgeCallback before the
        // content sees it.
        val edge = EdgeCallback(window.callback, layer)
        window.callback = edge
        // The back edge is only offered when the task has an Activity below this one to return to.
        layer.backEdge = !activity.isTaskRoot
        layer.sheetEdge = sheetEdges[activity]
        // A back the layer covered on its own leaves this Activity.
        layer.onBackCovered = { leave(activity, VeilDirection.FromLeft) }
        val component = activity as? OnBackPressedDispatcherOwner
        val sentinel = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A back pressed during a motion is consumed and dropped, because this callback
                // stays enabled.
                if (layer.motion.busy()) return
                when {
                    layer.sheetOpen -> layer.closeSheet()
                    !activity.isTaskRoot -> back(activity)
                    // Task root: step aside so the dispatcher's next callback, or the
                    // system, handles this back.
                    else -> {
                        // Disabled first so the nested onBackPressed skips this callback instead
                        // of re-entering it. It is re-enabled afterwards so the next back reaches
                        // it again.
                        isEnabled = false
                        component
                            ?.onBackPressedDispatcher
                            ?.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        }
        component?.onBackPressedDispatcher
            ?.addCallback(component, sentinel)
        // Undoes what the scheme set up, and resets the content's offsets and accessibility to
        // their rest values.
        layer.detach = {
            layer.motion.reset()
            if (window.callback === edge) window.callback = edge.base // only unwrap if nobody wrapped it since
            sentinel.remove()
            activity.findViewById<View>(android.R.id.content)?.apply {
                translationX = 0f
                translationY = 0f
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            }
            decor.removeView(layer)
        }
        // A fresh launch carrying the arrival extras starts covered and reveals on its
        // first resume; the extra is consumed so it arrives only once.
        if (bundle == null && activity.intent.hasExtra(EXTRA_ARRIVE)) {
            // If the extras are missing, code 1 is used and the centre (0.5, 0.5) is the radial
            // origin.
            layer.setCovered(VeilDirection.fromCode(
                activity.intent.getIntExtra(EXTRA_ARRIVE, 1),
                activity.intent.getFloatExtra(EXTRA_X, 0.5f),
                activity.intent.getFloatExtra(EXTRA_Y, 0.5f),
            ))
            layer.arriving = true
            // Only EXTRA_ARRIVE is removed. ARRIVED_CODE stays on the intent so backDirection can
            // still read it later.
            activity.intent.removeExtra(EXTRA_ARRIVE)
        }
    }

    /**
     * Go back from [activity] under a cover; by default in the direction opposite to
     * how it arrived.
     */
    fun back(activity: Activity, direction: VeilDirection = backDirection(activity)) {
        val layer = layer(activity) ?: return activity.finish()
        if (layer.motion.busy()) return
        layer.cover(direction) { leave(activity, direction) }
    }

    /** The opposite of the arrival direction, or from the left if none was recorded. */
    private fun backDirection(activity: Activity): VeilDirection {
        // -1 means no arrival was recorded. Nothing ever removes this extra.
        val arrived = activity.intent?.getIntExtra(ARRIVED_CODE, -1) ?: -1
        return if (arrived >= 0) {
            VeilDirection.fromCode(arrived).opposite()
        } else {
            VeilDirection.FromLeft
        }
    }

    /** Finish without the system animating — the cover already covers. */
    private fun leave(activity: Activity, returning: VeilDirection) {
        // There is a single slot shared by all Activities. It is set before finish so that the
        // Activity resumed next reveals in this direction.
        this.returning = returning
        activity.finish()
        // The override has to come after finish or startActivity, because it applies to the
        // transition already pending.
        noWindowAnimation(activity)
    }

    /** Tell the target of [intent] which direction it arrives from. */
    private fun markArrival(intent: Intent, direction: VeilDirection) {
        intent.putExtra(EXTRA_ARRIVE, direction.code())
        intent.putExtra(ARRIVED_CODE, direction.code())
        if (direction is VeilDirection.Radial) {
            intent.putExtra(EXTRA_X, direction.x)
            intent.putExtra(EXTRA_Y, direction.y)
        }
    }

    private fun noWindowAnimation(activity: Activity) {
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
    }

    private fun offerHint(activity: Activity) {
        val layer = layer(activity) ?: return
        layer.sheetEdge ?: return
        whenFocused(layer, false) {
            layer.postDelayed({
                // Focus and state are checked again because either can change during the 600 ms
                // wait.
                if (!layer.hasWindowFocus() || layer.motion.state != VeilState.IDLE) return@postDelayed
                if (VeilSettings.takeHint(activity)) layer.hint(VeilDirection.FromRight)
            }, 600)
        }
    }

    private fun resumed(activity: Activity) {
        val layer = layer(activity) ?: return
        // A layer that is not covered has nothing to reveal, so a hint is offered instead.
        if (layer.motion.state != VeilState.COVERED) return offerHint(activity)
        // The direction is consumed now, even though the reveal may run later.
        val direction = returning.also { returning = null }
        // Reveal once the window has focus, or after the fallback delay.
        whenFocused(layer) { uncover(layer, direction) }
    }

    private fun uncover(layer: VeilLayer, direction: VeilDirection?) {
        // Checked again because the reveal can run up to 4000 ms after resume.
        if (layer.motion.state != VeilState.COVERED) return
        // An arrival takes precedence over a returning direction.
        if (layer.arriving) {
            layer.arriving = false
            layer.reveal(RevealMode.CONTINUE)
        } else if (direction != null) {
            layer.reveal(RevealMode.CONTINUE, direction)
        } else {
            layer.reveal(RevealMode.RETRACT)
        }
    }

    private fun whenFocused(layer: VeilLayer, fallback: Boolean = true, action: () -> Unit) {
        if (layer.hasWindowFocus()) return action()
        var done = false
        // Both the focus listener and the fallback can fire; only the first runs the action. With
        // fallback false, as for hints, nothing runs until focus arrives.
        val once: () -> Unit = { if (!done) { done = true; action() } }
        layer.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(focused: Boolean) {
                if (!focused) return
                // Calling remove on a dead ViewTreeObserver throws IllegalStateException.
                if (layer.viewTreeObserver.isAlive) layer.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                once()
            }
        })
        if (fallback) layer.postDelayed(once, 4000)
    }

    /**
     * Open [sheet], or swap it in when a sheet is already open. False when [activity]
     * has no layer.
     */
    fun actions(activity: Activity, sheet: VeilSheet): Boolean {
        val layer = layer(activity) ?: return false
        if (layer.sheetOpen) layer.swapSheet(sheet) else layer.openSheet(sheet)
        return true
    }

    /**
     * Store [style]. Turning the scheme on re-arms its hints and brings live Activities
     * under the layer; turning it off detaches the layer from every live Activity.
     */
    fun choose(context: Context, style: VeilStyle?) {
        val was = VeilSettings.style(context)
        VeilSettings.set(context, style)
        // Only a switch between on and off acts. Changing from one style to another only stores
        // it.
        if ((was == null) == (style == null)) return
        if (style != null) VeilSettings.resetHints(context)
        // Iterates over a snapshot of the weak set.
        for (activity in live.toList()) {
            if (style != null) {
                // A non-null Bundle makes attach skip the arrival branch, so an Activity that is
                // already showing does not start covered.
                if (layer(activity) == null) attach(activity, Bundle())
                offerHint(activity)
            } else {
                layer(activity)?.detach?.invoke()
            }
        }
    }

    /** Raise a cover over [activity], then run [then]; without a layer [then] runs at once. */
    fun cover(activity: Activity, direction: VeilDirection = VeilDirection.FromRight, then: () -> Unit) {
        val layer = layer(activity) ?: return then()
        layer.cover(direction, then)
    }

    /** Lower an open sheet. */
    fun dismiss(activity: Activity) {
        layer(activity)?.closeSheet()
    }

    /** Lower the cover over [activity] with [mode]. */
    fun reveal(activity: Activity, mode: RevealMode = RevealMode.CONTINUE) {
        layer(activity)?.reveal(mode)
    }

    /**
     * Start [intent] under the scheme: a cover comes up over [from], and the target
     * reveals it on its first resume. [finishSource] also finishes [from] with no system
     * animation; with [animate] false no cover is raised over [from].
     */
    fun startActivity(
        from: Activity,
        intent: Intent,
        direction: VeilDirection = VeilDirection.FromRight,
        finishSource: Boolean = false,
        animate: Boolean = true,
    ) {
        // No layer means the scheme is off for this Activity.
        if (layer(from) == null) { // off: a transition is an ordinary startActivity
            from.startActivity(intent)
            if (finishSource) from.finish()
            return
        }
        // Without the cover the target still arrives covered and reveals on its resume.
        if (!animate) {
            markArrival(intent, direction)
            from.startActivity(intent)
            noWindowAnimation(from)
            if (finishSource) {
                from.finish()
                noWindowAnimation(from)
            }
            return
        }

        val layer = layer(from) ?: return
        // A request made while the layer is in motion is dropped.
        if (layer.motion.busy()) return
        layer.cover(direction) {
            // The extras are only added once the cover is fully up.
            markArrival(intent, direction)
            try {
                from.startActivity(intent)
                noWindowAnimation(from)
                if (finishSource) {
                    from.finish()
                    noWindowAnimation(from)
                }
            } catch (_: ActivityNotFoundException) {
                // The intent keeps the arrival extras that were just added.
                layer.reveal(RevealMode.RETRACT) // nowhere to go: retract the cover
            }
        }
    }

    /** The layer over [activity], if the scheme put one there. */
    fun layer(activity: Activity): VeilLayer? =
        activity.window?.decorView?.findViewWithTag<View>(TAG) as? VeilLayer

    /** A radial direction centred on [view], relative to its root view. */
    fun from(view: View): VeilDirection {
        val decor = view.rootView
        val p = IntArray(2)
        view.getLocationInWindow(p)
        // Guards against division by zero before layout. For example, a 100×100 view at (490,
        // 1150) in a 1080×2400 window gives x = 540/1080 = 0.5 and y = 1200/2400 = 0.5.
        val decorWidth = decor.width.takeIf { it >= 1 }?.toFloat() ?: 1f
        val decorHeight = decor.height.takeIf { it >= 1 }?.toFloat() ?: 1f
        return VeilDirection.Radial(
            x = (p[0] + view.width / 2f) / decorWidth,
            y = (p[1] + view.height / 2f) / decorHeight,
        )
    }

    class EdgeCallback(
        val base: Window.Callback,
        private val layer: VeilLayer,
    ) : Window.Callback by base {
        /**
         * True from the event the layer claims until the gesture's UP or CANCEL.
         */
        private var stolen = false

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // A slide underway belongs to the layer outright: the content must not see
            // the rest of the gesture.
            if (stolen) {
                layer.edgeEvent(event)
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) stolen = false
                return true
            }
            if (layer.edgeEvent(event)) {
                stolen = true
                // Hand the content a cancel so whatever it has seen so far, a held press
                // say, ends before the layer takes over.
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                base.dispatchTouchEvent(cancel)
                cancel.recycle()
                return true
            }
            return base.dispatchTouchEvent(event)
        }
    }
}
