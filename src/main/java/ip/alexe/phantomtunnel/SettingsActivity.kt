/*
 * Presents the app's settings screen and writes every choice straight to the shared preferences
 * from SavedConnection.prefs. While the screen is started it binds to VpnTunnelService, so UDP
 * compatibility changes and bypass profile switches can reach a running tunnel. Bypass domains,
 * profiles, import/export and country base lists all edit the same preference keys. After each
 * edit the code calls BypassProfiles.syncActive or renderProfile so the button label and the
 * folded summary show the stored state. Toggles and spinners load their stored value before their
 * listeners are attached, so the initial display writes nothing back.
 */
package ip.alexe.phantomtunnel

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import ip.alexe.phantomtunnel.databinding.ActivitySettingsBinding
import ip.alexe.phantomtunnel.veil.Veil
import ip.alexe.phantomtunnel.veil.VeilSettings
import ip.alexe.phantomtunnel.veil.VeilStyles

import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Holds the result of bindService, so onStop only unbinds a binding that was actually made.
     */
    private var serviceBound = false
    /**
     * Non-null only between onServiceConnected and the next disconnect or onStop; every use goes
     * through ?. or an early return, so a missing service is tolerated.
     */
    private var svc: VpnTunnelService? = null
    /**
     * Kept only in memory and starts false, so each new instance of the screen shows the bypass
     * summary folded.
     */
    private var contentsExpanded = false
    /**
     * Stays false until setupLanguageSpinner has attached its listener, so no selection callback
     * delivered before setup ends applies a language.
     */
    private var persistLanguage = false
    /**
     * Lazy, because a property initializer runs at construction, before the activity is usable as
     * a Context; the first real use is in onCreate.
     */
    private val prefs by lazy { SavedConnection.prefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each default is what the switch shows when its key has never been written.
        bindSwitch(binding.cbStartOnBoot, "start_on_boot", false)
        bindSwitch(binding.cbKillSwitch, "kill_switch", false)
        bindSwitch(binding.cbBlockTrackers, "block_trackers", true)
        bindSwitch(binding.cbPowerSave, "power_save", false)
        bindSwitch(binding.cbKeyFirst, "key_first", true)
        setupUdpCompatibility()

        binding.btnBypassProfile.setOnClickListener     { showProfilesDialog() }
        binding.btnBypassDomains.setOnClickListener     { showBypassDomainsDialog() }
        binding.btnBypassApps.setOnClickListener        { openSplitTunnel() }
        binding.btnHotspotShare.setOnClickListener      { openHotspotShare() }
        // Made visible in code whatever visibility the layout gives it.
        binding.btnHotspotRoute.apply {
            visibility = View.VISIBLE
            setOnClickListener { openHotspotSettings() }
        }
        setupLanguageSpinner()
        setupVeilSpinner()
        binding.btnOpenConnection.setOnClickListener    { openConnection() }
        binding.btnOpenLog.setOnClickListener           { openLog() }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if needed, and the binding lasts only from onStart
        // to onStop.
        serviceBound = bindService(
            Intent(this, VpnTunnelService::class.java), vpnSvcConn, Context.BIND_AUTO_CREATE
        )
        // Re-rendered on every start, so list edits made on other screens, such as excluded apps,
        // show up on return.
        renderProfile()
        // The country catalogue (base lists, edit right, suggestions, reported country) comes fresh
        // from the proxy; the label and the base items follow it.
        lifecycleScope.launch { if (BypassCountry.fetch(this@SettingsActivity, prefs)) renderProfile() }
    }

    override fun onStop() {
        super.onStop()
        if (serviceBound) { unbindService(vpnSvcConn); serviceBound = false }
        // Cleared even when not bound, so reconnectIfLive and the UDP toggle never reach a service
        // after stop.
        svc = null
    }

    private val vpnSvcConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Assumes the service's onBind returns its LocalBinder; the refresh makes the service
            // re-evaluate UDP compatibility as soon as it is reachable.
            svc = (binder as VpnTunnelService.LocalBinder).service()
            svc?.refreshUdpCompatibility()
        }

        override fun onServiceDisconnected(name: ComponentName) { svc = null }
    }

    private fun bindSwitch(sw: CompoundButton, key: String, default: Boolean) {
        sw.isChecked = prefs.getBoolean(key, default)
        // Attached after isChecked is set, so loading the stored value does not fire a write.
        sw.setOnCheckedChangeListener(CheckedChangeListener(this, 1, key))
    }

    fun onSwitchChanged(key: String, buttonView: CompoundButton, isChecked: Boolean) {
        prefs.edit().putBoolean(key, isChecked).apply()
    }

    private fun setupUdpCompatibility() {
        binding.udpCompatGroup.visibility = View.VISIBLE
        // Set around the programmatic isChecked change below, because that assignment calls this
        // listener synchronously and would otherwise launch a second root request.
        val rendering = Ref.BooleanRef()
        binding.cbUdpCompat.isChecked = prefs.getBoolean("vpn_udp_root_compat", false)
        binding.cbUdpCompat.setOnCheckedChangeListener(CheckedChangeListener(rendering, 2, this))
        lifecycleScope.launch {
            // Collects only while started; collection stops at onStop and restarts at onStart.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                UdpCompatibility.status.collect { binding.tvUdpCompatStatus.setText(it.text) }
            }
        }
    }

    companion object {
        fun onUdpCompatToggled(rendering: Ref.BooleanRef, settings: SettingsActivity, buttonView: CompoundButton, enabled: Boolean): Unit = with(settings) {
            if (rendering.element) return
            // Runs on lifecycleScope, so it is cancelled when the activity is destroyed; the box
            // is disabled while a request is pending, so a second tap cannot start a parallel one.
            lifecycleScope.launch {
                binding.cbUdpCompat.isEnabled = false
                try {
                    // Short-circuits, so unchecking never asks for root. For example, checking
                    // with root refused gives granted = false: the pref stores false, the box is
                    // unchecked again and a toast explains why.
                    val granted = enabled && UdpCompatibility.requestRoot()
                    // Stores the outcome, not the request, so the pref is true only after root was
                    // granted.
                    prefs.edit { putBoolean("vpn_udp_root_compat", granted) }
                    rendering.element = true
                    binding.cbUdpCompat.isChecked = granted
                    rendering.element = false
                    if (enabled && !granted) {
                        toast(getString(R.string.udp_compat_root_denied))
                    } else {
                        // With a bound service the service refreshes itself; otherwise
                        // UdpCompatibility.update runs with a null service.
                        svc?.refreshUdpCompatibility()
                            ?: UdpCompatibility.update(applicationContext, null)
                    }
                } finally {
                    // In finally, so the box is enabled again even if requestRoot throws or the
                    // coroutine is cancelled.
                    binding.cbUdpCompat.isEnabled = true
                }
            }
        }

        fun onProfileMoreItemClicked(actions: List<*>, dialog: DialogInterface, which: Int) {
            @Suppress("UNCHECKED_CAST")
            (actions[which] as Pair<String, () -> Unit>).second()
        }

        fun onProfileChoicePicked(picked: Ref.IntRef, dialog: DialogInterface, which: Int) { picked.element = which }

        fun onProfileChosen(picked: Ref.IntRef?, all: List<*>?, active: String?, settings: SettingsActivity?, dialog: DialogInterface?, which: Int) {
            val s = settings ?: return
            val target = if (picked!!.element == 0) null else (all!![picked.element - 1] as BypassProfiles.Profile).name
            // Choosing the current selection does nothing, so there is no needless apply or
            // reconnect.
            if (target == active) return
            BypassProfiles.apply(s.prefs, target)
            s.renderProfile()
            // Only switching to a named profile reconnects; choosing none applies the lists
            // without reconnecting.
            if (target != null) s.reconnectIfLive()
        }
    }

    private fun setupLanguageSpinner() {
        // Positions 0, 1 and 2 of this array are the indices given to
        // AppLanguage.applySpinnerIndex, so its order must match AppLanguage's indexing.
        binding.spinnerLanguage.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            arrayOf(
                getString(R.string.lang_system),
                getString(R.string.lang_english),
                getString(R.string.lang_russian),
            )
        )
        binding.spinnerLanguage.setSelection(AppLanguage.spinnerIndex())
        binding.spinnerLanguage.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (persistLanguage) AppLanguage.applySpinnerIndex(position)
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
            }
        persistLanguage = true
    }

    private fun setupVeilSpinner() {
        val styles = VeilStyles.ALL
        val labels = listOf(getString(R.string.veil_off)) + styles.map { getString(it.title) }
        binding.spinnerVeil.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, labels
        )
        val current = VeilSettings.style(this)
        // Position 0 means off and style i of VeilStyles.ALL sits at position i + 1; a stored
        // style missing from ALL gives indexOf -1, which becomes position 0.
        binding.spinnerVeil.setSelection(current?.let { styles.indexOf(it) + 1 } ?: 0)
        binding.tvVeilHint.visibility = if (current == null) View.GONE else View.VISIBLE
        binding.spinnerVeil.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Reverses the offset: position 0 gives getOrNull(-1) = null, meaning off, and
                    // position 2 gives styles[1].
                    val style = styles.getOrNull(position - 1)
                    // Compared against the stored style, so the callback for the initial
                    // selection, which matches what is stored, calls nothing.
                    if (style != VeilSettings.style(this@SettingsActivity)) Veil.choose(this@SettingsActivity, style)
                    binding.tvVeilHint.visibility = if (style == null) View.GONE else View.VISIBLE
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
            }
    }

    /**
     * Sub-screens open through Veil.startActivity rather than the activity's own startActivity;
     * only the hotspot settings go through HotspotBridge.
     */
    private fun openHotspotShare() { Veil.startActivity(this, Intent(this, HotspotShareActivity::class.java)) }

    private fun openHotspotSettings() = HotspotBridge.openSettings(this)

    private fun openSplitTunnel() { Veil.startActivity(this, Intent(this, SplitTunnelActivity::class.java)) }

    private fun openConnection() { Veil.startActivity(this, Intent(this, ConnectionActivity::class.java)) }

    private fun openLog() { Veil.startActivity(this, Intent(this, LogActivity::class.java)) }

    private fun renderProfile() {
        // With no active profile the button shows the "none" label inside the same format string.
        val active = BypassProfiles.active(prefs) ?: getString(R.string.bypass_profile_none)
        binding.btnBypassProfile.text = getString(R.string.bypass_profile_fmt, active)
        renderContents()
    }

    /** Show what the active profile actually does: a tap-to-expand summary of
     *  the bypass list (bypass domains + excluded apps), folded by default. */
    private fun renderContents() {
        // Domains keep the stored set's order, while apps are sorted case-insensitively by their
        // visible label.
        val domains = prefs.getStringSet("bypass_domains", emptySet())
            .orEmpty().toList()
        val pm = packageManager
        val apps = prefs.getStringSet("excluded_apps", emptySet())
            .orEmpty().map { pkg ->
                try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                catch (_: Exception) { pkg }
            }.sortedBy { it.lowercase() }
        if (domains.isEmpty() && apps.isEmpty()) {
            binding.tvBypassContents.text = getString(R.string.bypass_contents_empty)
            // Removes the toggle left over from an earlier non-empty render; contentsExpanded
            // keeps its value for when items return.
            binding.tvBypassContents.setOnClickListener(null)
            return
        }
        binding.tvBypassContents.text = if (!contentsExpanded) {
            getString(R.string.bypass_contents_more)
        } else {
            val sb = StringBuilder()
            // Skips empty lists and puts a blank line between sections. With 2 domains and no apps
            // the text is the domains title, two lines indented by two spaces, a blank line and
            // the "less" string.
            fun section(title: String, items: List<String>) {
                if (items.isEmpty()) return
                if (sb.isNotEmpty()) sb.append("\n\n")
                sb.append(title)
                for (it in items) sb.append("\n  ").append(it)
            }
            section(getString(R.string.bypass_contents_domains, domains.size), domains)
            section(getString(R.string.bypass_contents_apps, apps.size), apps)
            sb.append("\n\n").append(getString(R.string.bypass_contents_less)).toString()
        }
        // Set again on every render; each tap flips the flag and rebuilds the text.
        binding.tvBypassContents.setOnClickListener {
            contentsExpanded = !contentsExpanded
            renderContents()
        }
    }

    /** Manage the bypass domain list: the user's own domains plus the server
     *  country's shared site list, with a field to add more hosts. */
    private fun showBypassDomainsDialog() {
        val dp = resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0 pad is 32 px and the input's top padding is 16 px.
        val pad = (16 * dp).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val input = EditText(this).apply {
            hint = getString(R.string.bypass_domains_placeholder)
            setSingleLine(false)
            maxLines = 3
        }
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        val scroll = ScrollView(this).apply {
            addView(box)
            // Fixed at 360 dp high, so a long list scrolls inside the dialog instead of growing
            // it.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (360 * dp).toInt()
            )
        }
        top.addView(scroll)

        // Rebuilds every row from the prefs; it runs once here, after each add and from the
        // "everyone" toggle's callback.
        fun draw() {
            box.removeAllViews()
            val user = prefs.getStringSet("bypass_domains", emptySet()).orEmpty()
            // A null column means no country list: base stays empty and rows get no "everyone"
            // toggle.
            val country = GlobalBypass.column(prefs)
            val base = country?.let {
                GlobalBypass.onList(prefs, it.country, GlobalBypass.Kind.SITE)
            } ?: emptySet()
            // A set union, so a domain that is both the user's and the country's appears once.
            val domains = (user + base).toList()

            box.addView(GlobalBypassViews.header(this, country))

            for (d in domains) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                row.addView(TextView(this).apply {
                    text = d
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                })
                row.addView(GlobalBypassViews.mine(this, user.contains(d)) { on ->
                    val current = prefs.getStringSet(
                        "bypass_domains", emptySet()
                    ).orEmpty().toMutableSet()
                    if (on) current.add(d) else current.remove(d)
                    prefs.edit()
                        .putStringSet("bypass_domains", current).apply()
                    // Called after every change to bypass_domains, as the add path below does too.
                    BypassProfiles.syncActive(prefs)
                    renderContents()
                })
                country?.let {
                    row.addView(GlobalBypassViews.everyone(
                        this, prefs, lifecycleScope, it, GlobalBypass.Kind.SITE, d
                    ) { draw() })
                }
                box.addView(row)
            }
        }
        draw()
        // The positive listener is null here and replaced after show(), because a listener given
        // to the builder closes the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.bypass_domains_title)
            .setMessage(R.string.bypass_domains_hint)
            .setView(top)
            .setPositiveButton(R.string.bypass_sites_add, null)
            .setNegativeButton(R.string.bypass_sites_done, null)
            .show()
        // Add stays open so several hosts can be typed in a row.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Splits on newlines, commas and spaces and normalises each piece with
            // BypassProfiles.host; any piece that comes out without a dot, such as an empty piece
            // from a double separator, is dropped.
            val added = input.text.toString()
                .split("\n", ",", " ")
                .map { BypassProfiles.host(it) }
                .filter { it.contains('.') }
            // When nothing valid was typed, the input is kept so the user can correct it.
            if (added.isNotEmpty()) {
                val cur = prefs.getStringSet(
                    "bypass_domains", emptySet()
                ).orEmpty()
                prefs.edit()
                    .putStringSet("bypass_domains", (cur + added).toMutableSet()).apply()
                BypassProfiles.syncActive(prefs)
                renderContents()
                input.setText("")
                draw()
            }
        }
    }

    /**
     * Show/switch/save bypass profiles. Picking a profile activates it; if a
     * session is live, it is reconnected to apply the new lists.
     */
    private fun showProfilesDialog() {
        val all = BypassProfiles.all(prefs)
        val active = BypassProfiles.active(prefs)
        // Index 0 = none; profile i lives at index i+1.
        val labels = listOf(getString(R.string.bypass_profile_none)) + all.map { it.name }
        // indexOfFirst gives -1 when no profile is active or the name is unknown, so picked
        // becomes 0 (none); an active third profile gives 3.
        val picked = Ref.IntRef().apply { element = all.indexOfFirst { it.name == active } + 1 }
        AlertDialog.Builder(this)
            .setTitle(R.string.bypass_profiles_title)
            .setSingleChoiceItems(labels.toTypedArray(), picked.element, DialogClickListener(4, picked))
            .setPositiveButton(R.string.bypass_profile_use, ConfirmDialogClickListener(picked, all, active, this))
            // "Save as…" edits the current profile (pre-filled) or creates a new one;
            // "More" holds the profile-management actions (bases, import/export, delete).
            .setNeutralButton(R.string.bypass_profile_save_as) { _, _ -> showSaveProfileDialog(active) }
            .setNegativeButton(R.string.bypass_profile_more) { _, _ -> showProfileMoreDialog(active) }
            .show()
    }

    /** The secondary profile-management actions off the main picker: delete the
     *  active profile, import/export the profile file and add a country's base list. */
    private fun showProfileMoreDialog(activeProfile: String?) {
        // Each label is paired with its action; the dialog's item index is the list index, so the
        // order items are added is the order shown.
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        if (activeProfile != null)
            actions += getString(R.string.bypass_profile_delete_fmt, activeProfile) to {
                BypassProfiles.delete(prefs, activeProfile); renderProfile()
            }
        if (BypassProfiles.all(prefs).isNotEmpty())
            // Export is offered only when at least one profile exists.
            actions += getString(R.string.bypass_profiles_export) to { exportProfiles.launch("phantom-profiles.json") }
        for (c in BypassCountry.bases(prefs)) {
            // Countries for which baseItem returns null get no entry.
            val item = BypassCountry.baseItem(prefs, c) ?: continue
            actions += BypassCountry.baseItemLabel(item) { res, args -> getString(res, *args) } to {
                BypassCountry.addBase(prefs, c); renderProfile(); reconnectIfLive()
            }
        }
        // Import is always offered, with broad MIME types, so the picker also shows profile files
        // not typed as JSON.
        actions += getString(R.string.bypass_profiles_import) to { importProfiles.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
        AlertDialog.Builder(this)
            .setTitle(R.string.bypass_profiles_title)
            .setItems(actions.map { it.first }.toTypedArray(), DialogClickListener(3, actions))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Save the current list set under a name; the active profile name is pre-filled. */
    private fun showSaveProfileDialog(activeProfile: String?) {
        val input = EditText(this).apply {
            setText(activeProfile ?: "")
            hint = getString(R.string.bypass_profile_name_hint)
            setSingleLine()
            // These padding values are raw pixels, not dp.
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.bypass_profile_save_as)
            .setMessage(R.string.bypass_profile_save_hint)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (BypassProfiles.saveAs(prefs, input.text.toString())) renderProfile()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Profile import/export through the system document pickers. */
    private val exportProfiles = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        val wrote = try {
            // True only if a stream was opened and the write finished: a null stream gives null !=
            // null, which is false, and an exception also gives false.
            contentResolver.openOutputStream(uri)?.use { it.write(BypassProfiles.export(prefs).toByteArray(Charsets.UTF_8)) } != null
        } catch (_: Exception) {
            false
        }
        toast(
            if (wrote) getString(R.string.bypass_profiles_exported, BypassProfiles.all(prefs).size)
            else getString(R.string.bypass_profiles_export_failed)
        )
    }

    private val importProfiles = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // A null stream turns into an empty string passed to import; any exception, including
            // one from import, leads to the failure toast with the message or an empty string.
            val json = contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val n = BypassProfiles.import_(prefs, json)
            renderProfile()
            toast(getString(R.string.bypass_profiles_imported, n))
        } catch (e: Exception) {
            toast(getString(R.string.bypass_profiles_import_failed, e.message ?: ""))
        }
    }

    /** Activate the just-changed lists on a live session. */
    private fun reconnectIfLive() {
        // Without a bound service nothing happens, even if a tunnel is running.
        val s = svc ?: return
        // Reconnects while connecting as well as when connected, so a connection still being set
        // up also picks up the new lists.
        if (s.connected.value || s.connecting.value) {
            toast(getString(R.string.bypass_profile_reconnecting))
            s.reconnectIfActive()
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
