/*
 * Drives the connection settings screen under Robolectric and checks what it stores. The first
 * test seeds two networks and a profile list that holds one malformed entry. It then edits every
 * field, pauses the screen and reads the saved connection back. Next it changes the transport and
 * walks the save, load and delete dialogs in that order, each step relying on the profile list the
 * step before left. The second test connects first, then checks that the fields are locked and
 * that flipping an overlay toggle brings the tunnel up a second time.
 */
package ip.alexe.phantomtunnel

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import stubhost.Backend
import stubhost.HostRunner

@RunWith(HostRunner::class)
class ConnectionScreenTest {
    /**
     * Getters rather than stored values, so each use reads the current test's application and its
     * "pt_prefs" file, where the assertions expect transport and networks.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
    private lateinit var svc: VpnTunnelService

    /**
     * Each test starts with a freshly bound tunnel service; only the second test connects through
     * it.
     */
    @Before fun service() {
        svc = boundService()
    }

    @Test fun editedFieldsAreSavedAndNamedProfilesSaveLoadAndDelete() {
        // Two networks, n1 then n2; the toggle clicked below is expected to add n1 as the extra
        // network.
        prefs.edit().putString("networks_json", """[{"id":"n1","name":"Home","kind":"mesh"},{"id":"n2","name":"Exit","kind":"exit"}]""").commit()
        // A stored profile beside a malformed entry: saving and deleting keep the good one.
        app.getSharedPreferences("pt_profiles", Context.MODE_PRIVATE).edit()
            .putString("profiles", """[{"id":"p0","name":"Home"},"broken"]""").commit()
        val controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
        val a = controller.get()
        fun et(id: Int) = a.findViewById<EditText>(id)
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        // The Reality block is shown for the screen's starting transport; picking transport index
        // 0 later hides it.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.reality_container).visibility)
        et(R.id.et_server).setText("vpn.example:8446")
        et(R.id.et_key).setText("ab".repeat(32))
        et(R.id.et_token).setText("tok")
        et(R.id.et_auth_proxy_port).setText("9445")
        et(R.id.et_reality_short_id).setText("abcd")
        a.findViewById<Spinner>(R.id.spinner_obfs).setSelection(2); idle()
        a.findViewById<CompoundButton>(R.id.cb_tls).performClick()
        a.findViewById<CompoundButton>(R.id.cb_tls_skip_verify).performClick()
        // Overlay toggles: one box per network; "Home" joins as an extra network.
        val toggles = a.findViewById<ViewGroup>(R.id.network_toggles)
        (toggles.getChildAt(2) as CompoundButton).performClick()
        // The fields are read from the saved connection only after pause, the point at which the
        // assertions expect them written.
        controller.pause()
        val c = SavedConnection.config(app)!!
        // Both lists keep the same order, so a failure shows which field differs.
        assertEquals(listOf("vpn.example:8446", "ab".repeat(32), "tok", "9445", "abcd", "adaptive", "n1"),
            listOf(c.server, c.keyHex, c.token, c.authProxyPort, c.realityShortID, c.obfs, c.extraNetworkIds))
        assertTrue(c.tls && c.tlsSkipVerify)
        // The screen is resumed before the transport change so the spinner callback acts on a live
        // screen.
        controller.resume()
        // Transport index 0 must be stored as "tcp" and must hide the Reality fields.
        a.findViewById<Spinner>(R.id.spinner_transport).setSelection(0); idle()
        assertEquals("tcp", SavedConnection.transport(prefs))
        assertEquals(View.GONE, a.findViewById<View>(R.id.reality_container).visibility)

        a.findViewById<View>(R.id.btn_save_profile).performClick()
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Office")
        // After confirming, "Office" sits after the stored "Home" and the malformed entry is not
        // listed; the new profile also carries the server and the "tcp" transport.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val saved = ProfileStore.list(app).last()
        assertEquals(listOf("Home", "Office"), ProfileStore.list(app).map { it.name })
        assertEquals(listOf("Office", "vpn.example:8446", "tcp"), listOf(saved.name, saved.server, saved.transport))

        // The server is changed first, so getting the saved value back proves that loading
        // overwrote the field.
        et(R.id.et_server).setText("other.example:8446")
        a.findViewById<View>(R.id.btn_load_profile).performClick()
        // Item 1 is "Office", since "Home" comes first in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle()
        assertEquals("vpn.example:8446", et(R.id.et_server).text.toString())

        a.findViewById<View>(R.id.btn_load_profile).performClick()
        // The neutral button leads to a second list; picking item 1 there removes "Office" and
        // leaves only "Home".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle()
        assertEquals(listOf("Home"), ProfileStore.list(app).map { it.name })
        // The deleted profile's own key entry in SecurePrefs must no longer hold a value.
        assertEquals("", SecurePrefs.getString(app, "profile_${saved.id}_key"))
    }

    @Test fun fieldsLockWhileConnectedAndAnOverlayChangeReconnects() {
        // The account email is kept in the field so the server account can be looked up.
        email = connectFresh(svc)
        // The account's first network is seeded as the only network, so toggle index 2 refers to
        // it.
        val net = Backend.server().account(email).getJSONArray("networks").getString(0)
        prefs.edit().putString("networks_json", """[{"id":"$net","name":"Mine","kind":"mesh"}]""").commit()
        val a = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        // The test polls because the screen learns of the live tunnel only after setup returns.
        idleUntil { !a.findViewById<View>(R.id.et_server).isEnabled && !a.findViewById<View>(R.id.spinner_transport).isEnabled }
        (a.findViewById<ViewGroup>(R.id.network_toggles).getChildAt(2) as CompoundButton).performClick()
        // Two "VPN up" lines mean the first connect plus one reconnect caused by the toggle.
        idleUntil { svc.log.value.count { "VPN up" in it } == 2 }
        assertEquals(net, SavedConnection.config(app)!!.extraNetworkIds)
    }


    /**
     * Written by the second test after it connects.
     */
    private var email = ""

}
