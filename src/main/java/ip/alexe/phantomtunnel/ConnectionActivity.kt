/*
 * Provides the screen for editing the VPN connection settings, keeping them in preferences and
 * secure storage, and saving, loading and deleting named profiles. onCreate builds the spinners
 * and then loads the stored values; setLoaded records each loaded text so that savePrefs, which
 * runs on pause, writes only the fields edited since then. While the screen is started it binds to
 * VpnTunnelService and watches the service's connected and connecting flows, locking the inputs
 * while a tunnel is up or starting. Changing the network or an overlay checkbox writes preferences
 * at once and reconnects if the VPN is running.
 */
package ip.alexe.phantomtunnel

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import ip.alexe.phantomtunnel.databinding.ActivityConnectionBinding

import kotlinx.coroutines.launch

import org.json.JSONArray

class ConnectionActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. savePrefs checks isInitialized before touching it.
     */
    private lateinit var binding: ActivityConnectionBinding
    /**
     * Lazy, so the preferences are fetched on first use, after the Activity has a usable context.
     */
    private val prefs by lazy { SavedConnection.prefs(this) }
    
    /**
     * Baseline text for each edit field, taken at load time or at the last save. changed()
     * compares against it. While the map is empty, savePrefs does nothing.
     */
    private val loaded = HashMap<EditText, String>()
    /**
     * Stays false until loadPrefs finishes. Until then the spinner listeners write nothing to
     * preferences.
     */
    private var persistSpinners = false

    private var vpnService: VpnTunnelService? = null
    /**
     * Holds the result of bindService, so onStop unbinds only after a bind that succeeded.
     */
    private var serviceBound = false
    // Watches the bound service's state; cancelled when onStop unbinds.
    private var watchJob: kotlinx.coroutines.Job? = null
    private val vpnSvcConn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName, binder: IBinder) {
            // Assumes the binder returned by VpnTunnelService is its LocalBinder. Any other binder
            // makes this cast throw.
            vpnService = (binder as VpnTunnelService.LocalBinder).service()
            vpnService?.let { svc ->
                watchJob = lifecycleScope.launch {
                    // Merges the two flows into one active flag. For example, connecting=true and
                    // connected=false gives active=true, so every field is disabled until both
                    // flows become false.
                    kotlinx.coroutines.flow.combine(svc.connected, svc.connecting) { c, ing -> c || ing }
                        .collect { active -> setEditing(!active) }
                }
            }
        }
        // Clearing the reference makes reconnectIfVpnRunning return early while no service is
        // attached.
        override fun onServiceDisconnected(n: ComponentName) { vpnService = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Must run before loadPrefs, because setSelection in loadPrefs needs the adapters to exist
        // already.
        setupSpinners()

        binding.btnSaveProfile.setOnClickListener { showSaveProfileDialog() }
        binding.btnLoadProfile.setOnClickListener { showLoadProfileDialog() }
        // Runs after the click listeners are set. It ends by setting persistSpinners, so later
        // spinner events are saved.
        loadPrefs()
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause keeps hand edits when the user leaves the screen, even without
        // pressing a save button.
        savePrefs()
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not already running, so the state watcher
        // can attach.
        bindService(Intent(this, VpnTunnelService::class.java), vpnSvcConn, BIND_AUTO_CREATE)
            .also { serviceBound = it }
    }

    override fun onStop() {
        super.onStop()
        if (serviceBound) { unbindService(vpnSvcConn); serviceBound = false }
        // Stops the state collection along with the unbinding, so setEditing is not driven by a
        // stale service.
        watchJob?.cancel()
        vpnService = null
    }

    /**
     * Enables or disables every connection input together. The profile buttons are left as they
     * are.
     */
    private fun setEditing(editable: Boolean) {
        binding.etServer.isEnabled = editable
        binding.etKey.isEnabled = editable
        binding.etToken.isEnabled = editable
        binding.etAuthProxyPort.isEnabled = editable
        binding.spinnerNetwork.isEnabled = editable
        binding.spinnerTransport.isEnabled = editable
        binding.spinnerObfs.isEnabled = editable
        binding.cbTls.isEnabled = editable
        binding.cbTlsSkipVerify.isEnabled = editable
        binding.etRealityPublicKey.isEnabled = editable
        binding.etRealityShortId.isEnabled = editable
        binding.etRealityServerName.isEnabled = editable
        binding.spinnerRealityFingerprint.isEnabled = editable
    }

    private fun loadPrefs() {
        // Each text field goes through setLoaded, so the loaded value becomes the baseline that
        // savePrefs compares against.
        setLoaded(binding.etServer, prefs.getString("server", "") ?: "")
        setLoaded(binding.etKey, SecurePrefs.getString(this, "active_key"))
        setLoaded(binding.etToken, SecurePrefs.getString(this, "active_token"))
        setLoaded(binding.etAuthProxyPort, prefs.getString("auth_proxy_port", "") ?: "")
        // Also clears and rebuilds the network listener and the overlay checkboxes.
        setupNetworkSpinner()

        // The default index 5 is "REALITY" in the transport list built by setupSpinners.
        binding.spinnerTransport.setSelection(prefs.getInt("transport", 5))
        binding.spinnerObfs.setSelection(prefs.getInt("obfs", 0))
        binding.cbTls.isChecked = SavedConnection.tls(prefs)
        binding.cbTlsSkipVerify.visibility = android.view.View.VISIBLE
        binding.cbTlsSkipVerify.isChecked = prefs.getBoolean("tls_skip", false)
        
        // These values are used only when no stored value exists for the key.
        setLoaded(binding.etRealityPublicKey, prefs.getStringOrDefault("reality_public_key", "jEq5-FCIFGQU0GW0vgq_bt0MaWzGBPhYOWfrbssWiHA"))
        setLoaded(binding.etRealityShortId, prefs.getStringOrDefault("reality_short_id", "3bea9ffdea402352"))
        setLoaded(binding.etRealityServerName, prefs.getStringOrDefault("reality_server_name", "addons.mozilla.org"))
        binding.spinnerRealityFingerprint.setSelection(prefs.getInt("reality_fingerprint", 0))

        // Shows or hides the REALITY section before the user sees the screen.
        applyTransportVisibility()
        persistSpinners = true
    }

    /** Saves the settings and reconnects, but only while the VPN is connected or connecting. */
    private fun reconnectIfVpnRunning() {
        val svc = vpnService ?: return
        if (!svc.connected.value && !svc.connecting.value) return
        savePrefs()
        // Builds the config from the preferences just saved. When config returns null, no
        // reconnect happens.
        SavedConnection.config(this)?.let { svc.connect(it) }
    }

    private fun applyTransportVisibility() {
        // Reads the transport from preferences rather than from the spinner. For this reason the
        // transport listener stores the new index before it calls this method.
        val isReality = currentTransport() == "reality"
        binding.realityContainer.visibility = if (isReality) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun setupSpinners() {
        binding.spinnerTransport.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            arrayOf("TCP", "WS", "HTTP2", "QUIC", "QUIC+TCP", "REALITY"))
        binding.spinnerTransport.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // The index is written before applyTransportVisibility runs, so the visibility
                // check reads the new transport.
                if (persistSpinners) prefs.edit().putInt("transport", pos).apply()
                applyTransportVisibility()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        binding.spinnerObfs.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, 
            arrayOf(getString(R.string.obfs_none), getString(R.string.obfs_padding), getString(R.string.obfs_adaptive), getString(R.string.obfs_noise)))
        binding.spinnerObfs.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // Comparing with the stored index means that reselecting the same item does not
                // set the manual flag.
                if (persistSpinners && prefs.getInt("obfs", 0) != pos) {
                    // Remember that the obfuscation mode was picked by hand.
                    prefs.edit().putInt("obfs", pos).putBoolean("obfs_manual", true).apply()
                }
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        binding.spinnerRealityFingerprint.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, 
            arrayOf("Chrome", "Firefox", "Safari"))
        binding.spinnerRealityFingerprint.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                if (persistSpinners) prefs.edit().putInt("reality_fingerprint", pos).apply()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
    }

    /**
     * One entry from the stored networks JSON. kind is kept as written and lowercased only when
     * compared.
     */
    data class NetOption(val id: String, val name: String, val kind: String)
    
    private fun currentNetworkId(): String = SavedConnection.networkId(prefs)

    /** Networks offered in the spinner: those of blank or `exit` kind, plus the current one. */
    private fun internetCapable(o: NetOption): Boolean =
        o.kind.lowercase().isBlank() || o.kind.lowercase() == "exit" || o.id == currentNetworkId()

    private fun kindDescription(kind: String): String {
        val lower = kind.lowercase()
        /**
         * Any kind other than mesh or l2, including a blank kind, is shown with the exit
         * description.
         */
        val resId = when (lower) {
            "mesh" -> R.string.main_network_kind_mesh
            "l2" -> R.string.main_network_kind_l2
            else -> R.string.main_network_kind_exit
        }
        return getString(resId)
    }

    private fun parseNetworks(json: String?): List<NetOption> {
        // A null or blank input returns an empty list, and the network section is then hidden.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Items that are not objects, or that have a blank id, are skipped. Any parse
                    // error returns an empty list instead of throwing.
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id", "")
                    if (id.isBlank()) continue
                    add(NetOption(id, o.optString("name", ""), o.optString("kind", "")))
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun setupNetworkSpinner() {
        // The old listener is removed first, so the adapter and selection changes below cannot
        // fire it with the previous options.
        binding.spinnerNetwork.onItemSelectedListener = null
        val networks = parseNetworks(prefs.getString("networks_json", null))
        if (networks.isEmpty()) {
            binding.networkContainer.visibility = android.view.View.GONE
            return
        }
        binding.networkContainer.visibility = android.view.View.VISIBLE

        // The first option has an empty id and stands for choosing no network. It is also the
        // fallback selection.
        val defaultItem = "" to
            "${getString(R.string.main_network_none)} — ${getString(R.string.main_network_kind_none)}"
        // Networks of other kinds are left out of the spinner unless they are the current one.
        // Blank names show the id instead.
        val options: List<Pair<String, String>> = listOf(defaultItem) + networks.filter { internetCapable(it) }.map {
            val name = it.name.ifBlank { it.id }
            val kindDesc = kindDescription(it.kind)
            it.id to "$name — $kindDesc"
        }

        binding.spinnerNetwork.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, options.map { it.second }.toTypedArray()
        )

        val currentId = currentNetworkId()
        // If the current id is not among the options, indexOfFirst returns -1, which is raised to
        // 0. The default item is then selected.
        val selectedIndex = options.indexOfFirst { it.first == currentId }.coerceAtLeast(0)
        binding.spinnerNetwork.setSelection(selectedIndex)

        binding.spinnerNetwork.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                val newNetworkId = options[pos].first
                val storedNetworkId = prefs.getString("network_id", "") ?: ""
                // Compares with the stored id, so an event for the network that is already stored,
                // such as the first report after setSelection, does not trigger a reconnect.
                val isChange = newNetworkId != storedNetworkId
                rememberOverlayMembership(prefs, newNetworkId)
                // Rebuilds the checkboxes, so the newly current network becomes the disabled one.
                setupNetworkToggles(networks)
                if (isChange) reconnectIfVpnRunning()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        setupNetworkToggles(networks)
    }

    /** Rebuilds the overlay section: a header, a hint and a checkbox per network. */
    private fun setupNetworkToggles(networks: List<NetOption>) {
        // Clearing first stops repeated calls from adding duplicate rows.
        binding.networkToggles.removeAllViews()
        if (networks.isEmpty()) {
            binding.networkToggles.visibility = android.view.View.GONE
            return
        }
        binding.networkToggles.visibility = android.view.View.VISIBLE

        val header = TextView(this).apply {
            text = getString(R.string.main_network_connected)
            setPadding(0, 0, 0, 2)
        }
        binding.networkToggles.addView(header)

        // Smaller and dimmed so it reads as a note.
        val hint = TextView(this).apply {
            text = getString(R.string.main_network_hint_reach)
            textSize = 12f
            alpha = 0.7f
            setPadding(0, 0, 0, 4)
        }
        binding.networkToggles.addView(hint)

        val currentId = currentNetworkId()
        // Every parsed network gets a checkbox, not only those that passed the spinner's filter.
        for (n in networks) {
            val id = n.id
            val isCurrent = id == currentId
            val cb = CheckBox(this)
            val name = n.name.ifBlank { id }
            val kindDesc = kindDescription(n.kind)
            cb.text = "$name — $kindDesc"
            // The current network's checkbox cannot be toggled.
            cb.isChecked = isOverlayActive(prefs, id)
            cb.isEnabled = !isCurrent
            cb.setOnCheckedChangeListener(CheckedChangeListener(this, 0, id))
            binding.networkToggles.addView(cb)
        }
    }

    /**
     * Writes the overlay choice for this network id, then reconnects if the VPN is running, so the
     * change takes effect at once.
     */
    fun onNetworkToggled(id: String, buttonView: android.widget.CompoundButton, checked: Boolean) {
        setExtraEnabled(prefs, id, checked)
        reconnectIfVpnRunning()
    }

    private fun tlsSkipNow(): Boolean = binding.cbTlsSkipVerify.isChecked

    private fun currentTransport(): String = SavedConnection.transport(prefs)
    private fun currentObfs(): String = SavedConnection.obfs(prefs)
    private fun currentRealityFingerprint(): String = SavedConnection.realityFingerprint(prefs)

    /**
     * Sets the text and records the same text as the baseline, so the field does not count as
     * changed.
     */
    private fun setLoaded(et: EditText, value: String) { et.setText(value); loaded[et] = value }

    /**
     * Returns null when the text equals the baseline. For example, loaded "a" with text "a" gives
     * null, and text "b" gives "b". A field with no entry counts as changed.
     */
    private fun changed(et: EditText): String? {
        val cur = et.text.toString()
        return if (cur == loaded[et]) null else cur
    }

    private fun savePrefs() {
        if (!this::binding.isInitialized || loaded.isEmpty()) return
        // The key and token are written only when non-blank after trimming. Clearing one of them
        // leaves the stored secret in place.
        changed(binding.etKey)?.trim()?.let { if (it.isNotBlank()) { SecurePrefs.putString(this, "active_key", it); loaded[binding.etKey] = binding.etKey.text.toString() } }
        changed(binding.etToken)?.trim()?.let { if (it.isNotBlank()) { SecurePrefs.putString(this, "active_token", it); loaded[binding.etToken] = binding.etToken.text.toString() } }
        
        val ed = prefs.edit()
        // A blank server is not written. The port and REALITY fields are written even when blank,
        // so those can be cleared.
        changed(binding.etServer)?.trim()?.let { if (it.isNotBlank()) ed.putString("server", it) }
        changed(binding.etAuthProxyPort)?.let { ed.putString("auth_proxy_port", it.trim()) }
        changed(binding.etRealityPublicKey)?.let { ed.putString("reality_public_key", it.trim()) }
        changed(binding.etRealityShortId)?.let { ed.putString("reality_short_id", it.trim()) }
        changed(binding.etRealityServerName)?.let { ed.putString("reality_server_name", it.trim()) }
        
        // Both TLS flags are written on every save, whether or not they changed.
        ed.putBoolean("tls", binding.cbTls.isChecked).putBoolean("tls_skip", tlsSkipNow()).apply()
        // Resets the baseline for these fields. An unchanged field is then not rewritten on the
        // next pause.
        for (et in listOf(binding.etServer, binding.etAuthProxyPort, binding.etRealityPublicKey, binding.etRealityShortId, binding.etRealityServerName)) loaded[et] = et.text.toString()
    }

    private fun getTrimmedText(et: EditText): String = et.text.toString().trim()

    /**
     * Uses setText rather than setLoaded, so the baselines keep their old values. The applied
     * values therefore count as changed and are written by the next savePrefs.
     */
    private fun applyProfile(p: Profile) {
        binding.etServer.setText(p.server)
        // Reads the secret stored under the profile's id and passes the profile's own value as the
        // third argument.
        val loadedKey = SecurePrefs.getString(this, "profile_${p.id}_key", p.keyHex)
        val loadedToken = SecurePrefs.getString(this, "profile_${p.id}_token", p.token)
        binding.etKey.setText(loadedKey)
        binding.etToken.setText(loadedToken)
        binding.etAuthProxyPort.setText(p.authProxyPort)
        
        // network_id is written before the spinner is rebuilt, so the rebuilt spinner selects the
        // profile's network.
        prefs.edit().putString("network_id", p.networkId).apply()
        setupNetworkSpinner()

        val tIdx = listOf("tcp", "ws", "http2", "quic", "quic+tcp", "reality").indexOf(p.transport)
        // An unknown transport name gives -1, which selects index 0 (TCP).
        binding.spinnerTransport.setSelection(if (tIdx < 0) 0 else tIdx)

        val oIdx = listOf("none", "padding", "adaptive", "noise").indexOf(p.obfs)
        binding.spinnerObfs.setSelection(if (oIdx < 0) 0 else oIdx)

        binding.cbTls.isChecked = p.tls
        binding.cbTlsSkipVerify.isChecked = p.tlsSkipVerify
        
        binding.etRealityPublicKey.setText(p.realityPublicKey)
        binding.etRealityShortId.setText(p.realityShortID)
        binding.etRealityServerName.setText(p.realityServerName)
        
        val fpIndex = listOf("chrome", "firefox", "safari").indexOf(p.realityFingerprint)
        // An unrecognised fingerprint falls back to the first entry, Chrome.
        binding.spinnerRealityFingerprint.setSelection(if (fpIndex >= 0) fpIndex else 0)

        applyTransportVisibility()
    }

    private fun showSaveProfileDialog() {
        val nameEt = EditText(this).apply { hint = getString(R.string.profile_name_hint) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.profile_save_title))
            .setView(nameEt)
            .setPositiveButton(getString(R.string.main_save)) { _, _ ->
                val name = nameEt.text.toString().trim().ifEmpty { getString(R.string.profile_name_default) }
                val profile = Profile(
                    ProfileStore.generateId(),
                    name,
                    getTrimmedText(binding.etServer),
                    getTrimmedText(binding.etKey),
                    getTrimmedText(binding.etToken),
                    getTrimmedText(binding.etAuthProxyPort),
                    currentNetworkId(),
                    currentTransport(),
                    currentObfs(),
                    binding.cbTls.isChecked,
                    tlsSkipNow(),
                    getTrimmedText(binding.etRealityPublicKey),
                    getTrimmedText(binding.etRealityShortId),
                    getTrimmedText(binding.etRealityServerName),
                    currentRealityFingerprint()
                )
                ProfileStore.save(this, profile)
                // The profile's key and token are also stored under keys built from its id.
                // applyProfile and the delete dialog use those same keys.
                SecurePrefs.putString(this, "profile_${profile.id}_key", profile.keyHex)
                SecurePrefs.putString(this, "profile_${profile.id}_token", profile.token)
                Toast.makeText(this, getString(R.string.profile_saved_toast, profile.name), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.main_cancel), null)
            .show()
    }

    private fun showLoadProfileDialog() {
        // When there are no saved profiles, a toast is shown and no dialog opens.
        val profiles = ProfileStore.list(this)
        if (profiles.isEmpty()) {
            Toast.makeText(this, getString(R.string.profile_none_saved_toast), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.profile_load_title))
            .setItems(profiles.map { it.name }.toTypedArray()) { _, i ->
                applyProfile(profiles[i])
            }
            .setNeutralButton(getString(R.string.profile_delete_action), DialogClickListener(0, this))
            .show()
    }

    /**
     * Opens the delete list. The dialog and the button index it receives are not used.
     */
    fun onLoadDeleteClick(dialog: android.content.DialogInterface, which: Int) = showDeleteProfileDialog()

    private fun showDeleteProfileDialog() {
        val profiles = ProfileStore.list(this)
        // Returns without showing anything when no profiles exist.
        if (profiles.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.profile_delete_title))
            .setItems(profiles.map { it.name }.toTypedArray()) { _, i ->
                val p = profiles[i]
                // Removes the profile first, then the secrets stored under its id. The name
                // remains available for the toast.
                ProfileStore.delete(this, p.id)
                SecurePrefs.remove(this, "profile_${p.id}_key")
                SecurePrefs.remove(this, "profile_${p.id}_token")
                Toast.makeText(this, getString(R.string.profile_deleted_toast, p.name), Toast.LENGTH_SHORT).show()
            }
            .show()
    }
}
