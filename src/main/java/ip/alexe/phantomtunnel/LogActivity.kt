package ip.alexe.phantomtunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import ip.alexe.phantomtunnel.databinding.ActivityLogBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log viewer: the tunnel service's live log with copy-all and share actions.
 *
 * Binds to the running tunnel service only while on screen to observe its
 * live log.
 */
class LogActivity : androidx.appcompat.app.AppCompatActivity() {

    private lateinit var binding: ActivityLogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogCopy.setOnClickListener { copyLog() }
        binding.btnLogShare.setOnClickListener { shareLog() }
    }

    /** Collection of the service's live log while bound. */
    private var collecting: kotlinx.coroutines.Job? = null
    private var serviceBound = false

    private val vpnSvcConn = object : android.content.ServiceConnection {
        override fun onServiceConnected(
            name: android.content.ComponentName,
            binder: android.os.IBinder
        ) {
            // Casting to LocalBinder works only when the service runs in this process and hands
            // back that binder type.
            val s = (binder as VpnTunnelService.LocalBinder).service()
            // A reconnect must not leave two collectors rendering the same log, so the previous
            // collection is cancelled first.
            collecting?.cancel()
            collecting = this@LogActivity.lifecycleScope
                .launch {
                s.log.collect { showLog(it) }
            }
        }

        override fun onServiceDisconnected(name: android.content.ComponentName) {}
    }

    /**
     * Bind to the running tunnel service to observe its live log, rendered
     * via [showLog].
     */
    override fun onStart() {
        super.onStart()
        // bindService returns false when binding fails. The flag records this so onStop only
        // unbinds a binding that succeeded, since unbinding an unbound connection throws.
        serviceBound = bindService(
            Intent(this, VpnTunnelService::class.java),
            vpnSvcConn,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        super.onStop()
        // Collection stops before unbinding, so no render happens after the activity leaves the
        // screen.
        collecting?.cancel()
        collecting = null
        if (serviceBound) {
            unbindService(vpnSvcConn)
            serviceBound = false
        }
    }

    /**
     * Render the live log. Jumps to the newest line only on the first render
     * or when the view is already at the bottom, so reading further up is
     * not interrupted.
     */
    private var first = true
    private fun showLog(lines: List<String>) {
        // This has to be read before the text changes, because the new lines grow the content.
        // canScrollVertically(1) being false means the view is already at the bottom.
        val atBottom = first ||
            !binding.logScroll.canScrollVertically(1)
        first = false
        binding.tvLog.text = lines.joinToString("\n")
        if (atBottom) {
            // Posting lets layout measure the new text first. An immediate fullScroll would stop
            // at the old bottom.
            binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /** Copy the whole log to the clipboard (toast below API 33). */
    private fun copyLog() {
        val text = binding.tvLog.text?.toString().orEmpty()
        if (text.isBlank()) return
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(
            ClipData.newPlainText(getString(R.string.app_name), text)
        )
        // Android 13 and later show their own confirmation when the clipboard changes, so the
        // toast would duplicate it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, getString(R.string.main_log_copied), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Share the log via the system share sheet. Exports a copy of the
     * on-disk log (via [LogFile.exportForShare]) off the main thread, then
     * hands it out through [FileProvider].
     */
    private fun shareLog() {
        lifecycleScope.launch {
            val file = withContext(
                Dispatchers.IO
            ) { LogFile.exportForShare(this@LogActivity) }
            // Null covers both an empty log and a failed export.
            if (file == null) {
                Toast.makeText(this@LogActivity, getString(R.string.main_log_share_empty), Toast.LENGTH_SHORT)
                    .show()
                return@launch
            }
            // The authority has to match the one the FileProvider is registered under, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                this@LogActivity, "${packageName}.fileprovider", file
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.main_log_share_title))
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(
                Intent.createChooser(send, getString(R.string.main_log_share_title))
            )
        }
    }
}
