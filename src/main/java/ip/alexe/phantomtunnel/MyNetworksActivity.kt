/*
 * Lists the account's overlay networks as cards and lets the user create, rename, delete and
 * invite a device into them. refresh fetches the list and render rebuilds every card from it.
 * Create, rename, delete and invite each open a Material dialog with its own positive-button
 * listener. The companion functions read a dialog's fields, build a JSON body and go through call,
 * which posts on the lifecycle scope, may show a toast, and then by default runs refresh so the
 * cards follow the change. An invite reply goes to showInviteResult instead, which turns it into a
 * join link and a QR code.
 */
package ip.alexe.phantomtunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ip.alexe.phantomtunnel.databinding.ActivityMyNetworksBinding
import java.net.URLEncoder
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account's overlay networks (GET /access/networks): create, rename, delete and invite a
 * device (POST /access/networks[/rename|/delete|/invite]).
 */
class MyNetworksActivity : AppCompatActivity() {

    private lateinit var b: ActivityMyNetworksBinding
    /**
     * Opened lazily, so the first read comes after the activity's context is attached. It supplies
     * the server, auth proxy port and coord URL for invite links, and it is passed to
     * isOverlayActive for each card.
     */
    private val prefs by lazy { getSharedPreferences("pt_prefs", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMyNetworksBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnCreate.setOnClickListener { showCreate() }
        refresh()
    }

    /**
     * Shows the spinner and hides any old error before the request starts. The GET runs in
     * lifecycleScope, so it is cancelled if the activity is destroyed.
     */
    private fun refresh() {
        b.progress.visibility = View.VISIBLE
        b.textError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // A reply with no "networks" array renders as an empty list, which shows the
                // no-networks text instead of failing.
                render(AccessApi.Session(this@MyNetworksActivity).get("/access/networks").optJSONArray("networks") ?: JSONArray())
            } catch (e: Exception) {
                b.textError.text = errorText(e)
                b.textError.visibility = View.VISIBLE
            } finally {
                // Runs after success and after failure, so the spinner never stays on.
                b.progress.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the whole list from nets. Clearing the container first keeps repeated refreshes
     * from stacking duplicate cards.
     */
    private fun render(nets: JSONArray) {
        b.networksContainer.removeAllViews()
        b.textNone.visibility = if (nets.length() == 0) View.VISIBLE else View.GONE
        for (i in 0 until nets.length()) {
            val n = nets.getJSONObject(i)
            val id = n.optString("id")
            val name = n.optString("name")
            // Any kind other than "exit", including a missing one, is shown as mesh.
            val kind = getString(if (n.optString("kind") == "exit") R.string.nets_kind_exit_short else R.string.nets_kind_mesh_short)
            val here = getString(if (isOverlayActive(prefs, id)) R.string.nets_this_device_in else R.string.nets_this_device_out)
            val actions = LinearLayout(this)
            // Local helper so each card's buttons go into the actions row made just above. Every
            // card gets Invite, and only owners also get Rename and Delete.
            fun action(res: Int, f: () -> Unit) = actions.addView(MaterialButton(this).apply {
                setText(res)
                setOnClickListener(AccessViewClickListener(f, 1))
            })
            action(R.string.nets_invite) { showInvite(id, name) }
            // Only the owner renames or deletes a network.
            if (n.optBoolean("owner")) {
                action(R.string.nets_rename) { showRename(id, name) }
                action(R.string.nets_delete) { confirmDelete(id) }
            }
            b.networksContainer.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Builds three lines: the name, then the kind with the device count (optInt gives
                // 0 when that field is missing), then whether this device is in the network.
                addView(TextView(context).apply { text = "$name\n${getString(R.string.nets_card_line, kind, n.optInt("devices"))}\n$here" })
                addView(actions)
            })
        }
    }

    /**
     * Makes a text field with a hint and an optional prefilled value. Rename passes the current
     * name, while create and invite start empty.
     */
    private fun input(hint: Int, value: String = "") = EditText(this).apply { setHint(hint); setText(value) }

    private fun showCreate() {
        val name = input(R.string.nets_name_hint)
        // RadioGroup keeps its buttons mutually exclusive by view id, so each button made in code
        // needs a generated id. Mesh starts checked, so a kind is always chosen.
        val mesh = RadioButton(this).apply { id = View.generateViewId(); setText(R.string.nets_kind_mesh); isChecked = true }
        val exit = RadioButton(this).apply { id = View.generateViewId(); setText(R.string.nets_kind_exit) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(RadioGroup(context).apply { addView(mesh); addView(exit) })
        }
        // The listener is given the name field and the exit button, the same pair onCreateConfirm
        // reads.
        MaterialAlertDialogBuilder(this).setTitle(R.string.nets_create).setView(box)
            .setPositiveButton(R.string.nets_create_button, MultiDialogClickListener(name, exit, this, 2))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun showRename(id: String, name: String) {
        // The field starts with the current name. onRenameConfirm skips the request when the
        // trimmed text is empty or unchanged.
        val field = input(R.string.nets_name_hint, name)
        MaterialAlertDialogBuilder(this).setTitle(R.string.nets_rename).setView(field)
            .setPositiveButton(R.string.nets_rename, NetworkEditDialogClickListener(field, id, this, name))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Asks before deleting. The confirm button's listener carries only the network id.
     */
    private fun confirmDelete(id: String) {
        MaterialAlertDialogBuilder(this).setTitle(R.string.nets_delete_title).setMessage(R.string.nets_delete_message)
            .setPositiveButton(R.string.nets_delete, NetworkDialogClickListener(this, id, 0))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun showInvite(id: String, name: String) {
        // This field names the invited device. If it is left empty, onInviteConfirm falls back to
        // the network name.
        val field = input(R.string.share_hint_name)
        MaterialAlertDialogBuilder(this).setTitle(R.string.nets_invite_title).setView(field)
            .setPositiveButton(R.string.nets_invite_make, NetworkEditDialogClickListener(field, this, id, name))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** The invite as a QR code of its join link, with copy and share. */
    private fun showInviteResult(j: JSONObject, id: String, name: String) {
        // Form-encodes each value so that spaces, "&" and "=" in names or URLs cannot break the
        // query string. For example, a device named "My Phone" becomes name=My+Phone.
        fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
        val server = SessionAuth.joinHost(prefs.getString("server", "") ?: "", prefs.getString("auth_proxy_port", "") ?: "")
        val coord = prefs.getString("coord_url", "") ?: ""
        val link = "phantomtunnel://join?token=${enc(j.optString("token"))}&server=${enc(server)}&name=${enc(name)}&network=${enc(id)}" +
            if (coord.isNotBlank()) "&coord=${enc(coord)}" else ""
        // QrCode.encode draws the whole link as one square image, and the dialog shows it.
        val qr = ImageView(this).apply { setImageBitmap(QrCode.encode(link)) }
        MaterialAlertDialogBuilder(this).setTitle(R.string.nets_invite_scan)
            .setMessage(getString(R.string.nets_invite_scan_until, AccessApi.formatUntil(j.optString("expiresAt"))) +
                "\n" + getString(R.string.nets_invite_device_hint))
            .setView(qr)
            .setPositiveButton(R.string.nets_invite_copy, NetworkDialogClickListener(this, link, 1))
            .setNeutralButton(R.string.nets_invite_share, MultiDialogClickListener(this, name, link, 1))
            .setNegativeButton(R.string.nets_close, null).show()
    }

    /**
     * Maps HTTP status codes to fixed messages: 403 to forbidden, 404 and 410 to gone, 503 to
     * unavailable. Any other failure, including exceptions that are not Http.HttpException (the
     * as? cast gives null for those), shows its own message, or the generic text when that message
     * is null or blank.
     */
    private fun errorText(e: Exception): String = when ((e as? Http.HttpException)?.code) {
        403 -> getString(R.string.nets_err_forbidden)
        404, 410 -> getString(R.string.nets_err_gone)
        503 -> getString(R.string.nets_err_unavailable)
        else -> e.message?.ifBlank { null } ?: getString(R.string.share_failed_generic)
    }

    /**
     * Shared POST path for every action. An okRes of 0 means no success toast, and then defaults
     * to refresh so the list reloads after a change. Because then runs inside the try, a failure
     * thrown by it is also reported as a toast.
     */
    private fun call(path: String, body: JSONObject, okRes: Int, then: (JSONObject) -> Unit = { refresh() }) {
        lifecycleScope.launch {
            try {
                val j = AccessApi.Session(this@MyNetworksActivity).post(path, body)
                if (okRes != 0) toast(getString(okRes))
                then(j)
            } catch (e: Exception) {
                toast(errorText(e))
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        // Runs target; the clicked view is not used.
        @JvmStatic
        fun onNetworkActionClick(target: () -> Unit, view: View) = target()

        // Has the shape of a dialog button callback, and di and which are not used. A name that
        // trims to empty sends nothing.
        @JvmStatic
        fun onCreateConfirm(name: EditText, exit: RadioButton, a: MyNetworksActivity, di: DialogInterface, which: Int) {
            val n = name.text.toString().trim()
            if (n.isEmpty()) return
            a.call("/access/networks", JSONObject().put("name", n).put("kind", if (exit.isChecked) "exit" else "mesh"), R.string.nets_created)
        }

        // Trims the new name and sends nothing when it is empty or equals old. On success no toast
        // is shown (okRes is 0) and the list refreshes.
        @JvmStatic
        fun onRenameConfirm(input: EditText, a: MyNetworksActivity, id: String, old: String, di: DialogInterface, which: Int) {
            val n = input.text.toString().trim()
            if (n.isEmpty() || n == old) return
            a.call("/access/networks/rename", JSONObject().put("id", id).put("name", n), 0)
        }

        // Posts the id to the delete endpoint with the deleted toast, and the default then reloads
        // the list.
        @JvmStatic
        fun onDeleteConfirm(a: MyNetworksActivity, id: String, di: DialogInterface, which: Int) =
            a.call("/access/networks/delete", JSONObject().put("id", id), R.string.nets_deleted)

        @JvmStatic
        fun onInviteConfirm(input: EditText, a: MyNetworksActivity, id: String, name: String, di: DialogInterface, which: Int) {
            // A blank device name falls back to the network's name. Either way, the same value
            // goes into the request and into the link's name field.
            val device = input.text.toString().trim().ifEmpty { name }
            // Passes its own then, so after an invite the list is not refreshed and the reply
            // opens the QR dialog instead.
            a.call("/access/networks/invite", JSONObject().put("id", id).put("name", device), 0) { a.showInviteResult(it, id, device) }
        }

        @JvmStatic
        fun onCopyInviteLink(a: MyNetworksActivity, link: String, di: DialogInterface, which: Int) {
            // Copies the link as plain text under the clip label "invite", then confirms with a
            // toast.
            val cb = a.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("invite", link))
            a.toast(a.getString(R.string.nets_invite_copied))
        }

        @JvmStatic
        fun onShareInvite(a: MyNetworksActivity, name: String, link: String, di: DialogInterface, which: Int) {
            // Sends the network name as the subject and the link inside the share text.
            // createChooser makes the user pick the target app each time.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, name)
                putExtra(Intent.EXTRA_TEXT, a.getString(R.string.nets_invite_share_text, link))
            }
            a.startActivity(Intent.createChooser(send, a.getString(R.string.nets_invite_share)))
        }
    }
}
