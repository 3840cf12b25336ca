/*
 * Lists apps the user can keep out of the VPN and writes the choice to excluded_apps. onCreate
 * loads installed apps on an IO thread and then calls render. The search field also calls render
 * on every edit. render reads the preferences afresh each time and adds packages from the column's
 * catalogue and the excluded set that are not installed. Each row gets a mine toggle, plus an
 * everyone control when a column is set.
 */
package ip.alexe.phantomtunnel

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivitySplitTunnelBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Apps kept out of the VPN: one row per app (installed user or launchable apps, the column
 *  country's catalogue apps and the ones already excluded), filtered by the search field. The
 *  "mine" toggle edits `excluded_apps`, which the next connection disallows. */
class SplitTunnelActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplitTunnelBinding
    private val prefs by lazy { SavedConnection.prefs(this) }
    /** Package to label, sorted by label; empty until loaded. */
    private var apps: List<Pair<String, String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplitTunnelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.inputSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = render()
        })
        binding.progress.visibility = View.VISIBLE
        // Typing before the list arrives renders with apps still empty, so only catalogue and
        // excluded packages appear.
        lifecycleScope.launch {
            apps = withContext(Dispatchers.IO) { installedApps() }
            binding.progress.visibility = View.GONE
            render()
        }
    }

    /**
     * Keeps every non-system app and any system app with a launch intent, and drops this app
     * itself. The result is sorted by label with CaseInsensitiveComparator.
     */
    private fun installedApps(): List<Pair<String, String>> {
        val pm = packageManager
        return pm.getInstalledApplications(0)
            .filter { it.packageName != packageName &&
                ((it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 || pm.getLaunchIntentForPackage(it.packageName) != null) }
            .map { it.packageName to pm.getApplicationLabel(it).toString() }
            .sortedWith(compareBy(CaseInsensitiveComparator()) { it.second })
    }

    private fun render() {
        // Read fresh on each render so the mine toggles match what was last saved.
        val excluded = prefs.getStringSet("excluded_apps", emptySet()).orEmpty()
        val column = GlobalBypass.column(prefs)
        val base = column?.let { GlobalBypass.onList(prefs, it.country, GlobalBypass.Kind.APP) } ?: emptySet()
        val known = apps.map { it.first }.toSet()
        // Catalogue or excluded packages that are not installed show under their package name.
        val rows = apps + (base + excluded).filter { it !in known }.sorted().map { it to it }
        val query = binding.inputSearch.text?.toString().orEmpty().trim()
        val box = binding.appsContainer
        box.removeAllViews()
        box.addView(GlobalBypassViews.header(this, column))
        for ((pkg, label) in rows) {
            // Matches the query against the label or the package name, ignoring case. An empty
            // query shows every row.
            if (query.isNotEmpty() && !label.contains(query, true) && !pkg.contains(query, true)) continue
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(this).apply {
                text = label
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(GlobalBypassViews.mine(this, pkg in excluded) { on ->
                val current = prefs.getStringSet("excluded_apps", emptySet()).orEmpty().toMutableSet()
                if (on) current.add(pkg) else current.remove(pkg)
                prefs.edit().putStringSet("excluded_apps", current).apply()
                BypassProfiles.syncActive(prefs)
            })
            column?.let {
                // Only rows under a column get the everyone control, and its callback re-renders
                // the list.
                row.addView(GlobalBypassViews.everyone(this, prefs, lifecycleScope, it, GlobalBypass.Kind.APP, pkg) { render() })
            }
            box.addView(row)
        }
    }
}
