package ip.alexe.phantomtunnel

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Enforces edge-to-edge on every activity on API 35+, padding the content
 * view so the bottom inset is honoured automatically.
 */
object EdgeToEdge {

    /**
     * Pad [view] by the system-bar + display-cutout insets, using the maximum
     * of that and the keyboard inset at the bottom.
     *
     * Uses the MAX of system-bar vs IME bottom — the IME consumes the system
     * bottom edge, so adding them double-pads (keyboard covers the nav bar).
     */
    private fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val system = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
        )
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        // Maximum, not sum: with a 48px nav bar and a 300px keyboard the bottom padding is 300,
        // not 348.
        val bottom = maxOf(system.bottom, ime.bottom)
        view.setPadding(system.left, system.top, system.right, bottom)
        // Returning CONSUMED stops child views from applying the same insets again on top of this
        // padding.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Wires [activity]'s content view so that every subsequent inset change is
     * applied as padding. Returns silently if the decor view has no content
     * container.
     */
    fun apply(activity: Activity) {
        val window: Window = activity.window
        // The window now draws behind the system bars, so the listener's padding is the only thing
        // keeping content clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val container = window.decorView.findViewById<View>(android.R.id.content) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(container, ::applyInsets)
        // Forces an inset pass now, so padding is applied at once rather than waiting for the next
        // inset change.
        ViewCompat.requestApplyInsets(container)
    }

    /**
     * Register an [Application.ActivityLifecycleCallbacks] that calls [apply] on
     * every newly-created activity.
     */
    fun register(app: Application) {
        // Below API 35 nothing is registered, and activities keep their default window fitting.
        if (Build.VERSION.SDK_INT < 35) return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) = apply(activity)
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }
}
