/*
 * Loads the account's access overview from the server, shows it as three lists (own devices,
 * issued keys, pending invites) and lets each row revoke or cancel its entry. refresh fetches the
 * overview and passes it to render, which rebuilds every list; each row button calls act, which
 * posts to the server and then calls refresh again. The view binding b is the only shared state,
 * and onCreate must set it before any refresh runs.
 */
package ip.alexe.phantomtunnel

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import ip.alexe.phantomtunnel.databinding.ActivityManageAccessBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Own devices, device keys issued through invites and pending invites (GET /access/overview), with
 * revoke (POST /access/devices/revoke) and cancel (POST /access/invites/cancel) row actions.
 */
class ManageAccessActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; every other method reads and changes the views through it.
     */
    private lateinit var b: ActivityManageAccessBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityManageAccessBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnRefresh.setOnClickListener { refresh() }
        // The first load happens on creation; the refresh button repeats the same request.
        refresh()
    }

    private fun refresh() {
        // The spinner is shown and any earlier error is hidden before the request; finally hides
        // the spinner whether the request succeeds or fails.
        b.progress.visibility = View.VISIBLE
        b.textError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                render(AccessApi.Session(this@ManageAccessActivity).get("/access/overview"))
            } catch (e: Exception) {
                // A null or blank message falls back to the generic failure text.
                b.textError.text = e.message?.ifBlank { null } ?: getString(R.string.manage_request_failed)
                b.textError.visibility = View.VISIBLE
            } finally {
                b.progress.visibility = View.GONE
            }
        }
    }

    private fun render(j: JSONObject) {
        // A missing array is treated as empty, so that section renders no rows instead of
        // throwing.
        val own = j.optJSONArray("own") ?: JSONArray()
        val keys = j.optJSONArray("keys") ?: JSONArray()
        val invites = j.optJSONArray("invites") ?: JSONArray()
        // Clearing first means each refresh replaces the rows rather than adding duplicates.
        b.ownContainer.removeAllViews()
        b.keysContainer.removeAllViews()
        b.invitesContainer.removeAllViews()
        for (i in 0 until own.length()) {
            val o = own.getJSONObject(i)
            val current = o.optBoolean("current")
            // Being the current device wins over being online; otherwise the last-seen time is
            // shown, and a blank one reads as "never" through until.
            val state = when {
                current -> getString(R.string.manage_own_this_device)
                o.optBoolean("online") -> getString(R.string.manage_own_online)
                else -> getString(R.string.manage_own_last_seen, until(o.optString("lastSeen")))
            }
            // This device is not offered for removal here.
            row(b.ownContainer, o, state, if (current) 0 else R.string.manage_revoke_action) {
                act("/access/devices/revoke", JSONObject().put("pubKey", o.optString("pubKey")), R.string.manage_own_revoked)
            }
        }
        for (i in 0 until keys.length()) {
            val o = keys.getJSONObject(i)
            row(b.keysContainer, o, getString(R.string.manage_expires, until(o.optString("expiresAt"))), R.string.manage_revoke_action) {
                act("/access/devices/revoke", JSONObject().put("pubKey", o.optString("pubKey")), R.string.manage_access_revoked)
            }
        }
        for (i in 0 until invites.length()) {
            val o = invites.getJSONObject(i)
            // For example, days = 30 gives "<grants text> 30 d · <expires text>"; a missing days
            // value shows 0.
            val line = "${getString(R.string.manage_grants)} ${o.optInt("days")} d · " +
                getString(R.string.manage_expires, until(o.optString("expiresAt")))
            row(b.invitesContainer, o, line, R.string.manage_cancel_action) {
                act("/access/invites/cancel", JSONObject().put("token", o.optString("token")), R.string.manage_invite_cancelled)
            }
        }
        // Only keys and invites have an empty-state text; an empty own list just shows nothing.
        b.textNoKeys.visibility = if (keys.length() == 0) View.VISIBLE else View.GONE
        b.textNoInvites.visibility = if (invites.length() == 0) View.VISIBLE else View.GONE
    }

    private fun until(iso: String): String = if (iso.isBlank()) getString(R.string.manage_never) else AccessApi.formatUntil(iso)

    /** One row: name, detail line and (unless [action] is 0) an action button. */
    private fun row(container: LinearLayout, o: JSONObject, detail: String, action: Int, onAction: () -> Unit) {
        // A width of 0 with weight 1 lets the text fill the space the button leaves.
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(TextView(this).apply {
            text = "${o.optString("name").ifBlank { getString(R.string.manage_unnamed) }}\n$detail"
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // An action of 0 means the row gets no button.
        if (action != 0) row.addView(MaterialButton(this).apply {
            setText(action)
            setOnClickListener(AccessViewClickListener(onAction, 0))
        })
        container.addView(row)
    }

    private fun act(path: String, body: JSONObject, okRes: Int) {
        lifecycleScope.launch {
            try {
                AccessApi.Session(this@ManageAccessActivity).post(path, body)
                toast(getString(okRes))
            } catch (e: Exception) {
                // A 404 is reported as already gone rather than as a failure.
                toast(
                    if ((e as? Http.HttpException)?.code == 404) getString(R.string.manage_already_gone)
                    else e.message?.ifBlank { null } ?: getString(R.string.manage_request_failed)
                )
            }
            // Reloading after either outcome makes the lists match the server again.
            refresh()
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        // Callable as a static method of the class; it just runs target and ignores view.
        @JvmStatic
        fun onRowActionClick(target: () -> Unit, view: View) = target()
    }
}
