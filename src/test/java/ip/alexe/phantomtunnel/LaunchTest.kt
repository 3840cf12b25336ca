/*
 * Checks that the package's launcher intent opens LoginActivity and that the sign-in screen shows
 * its server, email, password, sign-in and Google sign-in views.
 */
package ip.alexe.phantomtunnel

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubhost.Backend
import stubhost.HostRunner

@RunWith(HostRunner::class)
class LaunchTest {
    @Test fun launcherShowsTheSignInScreen() {
        Backend.server() // server discovery on first start goes to the backend stand-in
        val app = org.robolectric.RuntimeEnvironment.getApplication() as PhantomApplication
        // The launch intent comes from the manifest's launcher entry, so this checks which
        // activity it names.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val act = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        for (id in listOf(R.id.input_server_url, R.id.input_email, R.id.input_password, R.id.btn_login, R.id.btn_google_signin))
            // The resource entry name is the failure message; isShown needs the view and all its
            // ancestors visible.
            assertTrue(act.resources.getResourceEntryName(id), act.findViewById<View>(id).isShown)
    }
}
