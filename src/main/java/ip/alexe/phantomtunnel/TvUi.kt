package ip.alexe.phantomtunnel

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View

/** Android TV: screens are driven by a D-pad, so each one starts with a control focused. */
object TvUi {

    fun register(app: Application) {
        val ui = app.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Phones and tablets keep touch behaviour: nothing is registered.
        if (ui?.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Started, not created: the content view is set by then. The first focusable control
            // takes focus unless the screen already chose one.
            override fun onActivityStarted(activity: Activity) {
                val content = activity.findViewById<View>(android.R.id.content) ?: return
                if (content.findFocus() == null) content.requestFocus()
            }
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }
}
