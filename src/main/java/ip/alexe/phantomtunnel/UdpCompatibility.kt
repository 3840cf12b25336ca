/*
 * Runs a root helper script as a long-lived su process and keeps it pointed at this app's VPN
 * interface, publishing progress through a status flow. update turns the saved preference and the
 * VPN address into a Request. A collector started in init handles each request with collectLatest,
 * so a new request cancels the running worker before handling the next. The worker first sends an
 * OWNER line, then a TARGET or CLEAR command every 3 seconds, and reads newline-terminated
 * replies. It fails on an ERROR line, on helper exit, or after 30 seconds without an ACTIVE reply;
 * requestRoot is a separate one-shot su check that writes the same status.
 */
package ip.alexe.phantomtunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.NetworkInterface
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UdpCompatibility {
    const val KEY = "vpn_udp_root_compat"
    const val AVAILABLE = true

    private const val TAG = "PhantomUdpCompat"
    private val mutableStatus = MutableStateFlow(UdpCompatStatus.OFF)
    val status: StateFlow<UdpCompatStatus> = mutableStatus
    /**
     * Holds only the latest request, and StateFlow drops values equal to the current one, so an
     * update with the same context, flag and cidr does not restart the worker.
     */
    private val requests = MutableStateFlow<Request?>(null)
    /**
     * Uses the IO dispatcher because the worker reads process streams and blocks in waitFor.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** App context for [UdpCompatStatus.text]: the application's from its start, then the last update's. */
    @Volatile var context: Context? = null

    // Checks that su grants uid 0 within 30 seconds.
    suspend fun requestRoot(): Boolean = withContext(Dispatchers.IO) {
        val process = try {
            mutableStatus.value = UdpCompatStatus.CHECKING
            ProcessBuilder("su", "-c", "id -u")
                .redirectErrorStream(true)
                .start()
        } catch (failure: CancellationException) {
            mutableStatus.value = UdpCompatStatus.OFF
            throw failure
        } catch (failure: Exception) {
            mutableStatus.value = UdpCompatStatus.ERROR
            return@withContext false
        }
        // Polls every 100 ms instead of calling waitFor, so cancellation is noticed. A process
        // still alive after 30 s makes ok false, and finally destroys it.
        val deadline = SystemClock.elapsedRealtime() + 30000
        try {
            while (process.isAlive && SystemClock.elapsedRealtime() < deadline) delay(100)
            // The && order reads exitValue only once the process has ended. Because stderr is
            // merged into the output, any extra text from su breaks the exact "0" match.
            val ok = !process.isAlive && process.exitValue() == 0 &&
                process.inputStream.bufferedReader().readText().trim() == "0"
            mutableStatus.value = if (ok) UdpCompatStatus.WAITING else UdpCompatStatus.ERROR
            ok
        } catch (failure: CancellationException) {
            mutableStatus.value = UdpCompatStatus.OFF
            throw failure
        } catch (failure: Exception) {
            mutableStatus.value = UdpCompatStatus.ERROR
            false
        } finally {
            process.destroy()
        }
    }

    /**
     * Reads the enabled flag from the prefs at KEY. A null or blank cidr leaves the status at
     * WAITING instead of starting the worker.
     */
    fun update(context: Context, cidr: String?) {
        if (!AVAILABLE) return
        val appContext = context.applicationContext
        this.context = appContext
        requests.value = Request(
            context = appContext,
            enabled = SavedConnection.prefs(context).getBoolean(KEY, false),
            cidr = cidr
        )
    }

    init {
        if (AVAILABLE) scope.launch {
            requests.collectLatest { request ->
                if (request == null) return@collectLatest
                if (!request.enabled) {
                    mutableStatus.value = UdpCompatStatus.OFF
                    return@collectLatest
                }
                if (request.cidr.isNullOrBlank()) {
                    mutableStatus.value = UdpCompatStatus.WAITING
                    return@collectLatest
                }
                try {
                    runWorker(request)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    log(request.context, "Failed: ${failure.message}")
                    mutableStatus.value = UdpCompatStatus.ERROR
                }
            }
        }
    }

    private suspend fun runWorker(request: Request) {
        mutableStatus.value = UdpCompatStatus.STARTING
        // The whole script is read from assets and passed as the su -c argument.
        val script = request.context.assets.open("udp-compat.sh")
            .bufferedReader()
            .use { it.readText() }
        val process = ProcessBuilder("su", "-c", script)
            .redirectErrorStream(true)
            .start()
        val writer = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8))
        val pending = StringBuilder()
        var seenActive = false
        var lastLine = ""
        var lastResponse = SystemClock.elapsedRealtime()
        var lastPoll = SystemClock.elapsedRealtime()
        var nextTarget = 0L
        try {
            // The OWNER line with this app's pid and uid goes out before any TARGET or CLEAR
            // command.
            writer.write("OWNER ${Process.myPid()} ${Process.myUid()}\n")
            writer.flush()
            while (coroutineContext.isActive) {
                val now = SystemClock.elapsedRealtime()
                // After a long pause restart the response timer and resend the target.
                if (now - lastPoll > 5000) {
                    lastResponse = now
                    nextTarget = 0
                }
                if (process.inputStream.available() > 0) {
                    // Reads at most what available() reports, capped at 4096 bytes, so read does
                    // not block the loop.
                    val buffer = ByteArray(minOf(process.inputStream.available(), 4096))
                    val read = process.inputStream.read(buffer)
                    if (read > 0) pending.append(String(buffer, 0, read, Charsets.UTF_8))
                    // Only complete lines are handled. A partial line stays in pending until its
                    // newline arrives, and 4096 bytes without a newline is treated as failure.
                    while ('\n' in pending) {
                        val end = pending.indexOf("\n")
                        val line = pending.substring(0, end).trim()
                        pending.delete(0, end + 1)
                        when {
                            line.startsWith("ACTIVE ") -> {
                                seenActive = true
                                // Only ACTIVE lines reset the response timer, so the helper must
                                // report ACTIVE at least every 30 s. CLEARED only moves the status
                                // back to STARTING.
                                lastResponse = now
                                mutableStatus.value = UdpCompatStatus.ACTIVE
                            }
                            line == "CLEARED" -> mutableStatus.value = UdpCompatStatus.STARTING
                        }
                        // Consecutive identical lines are logged once, so repeated ACTIVE replies
                        // do not flood the log.
                        if (line != lastLine) {
                            lastLine = line
                            log(request.context, line)
                        }
                        // error throws IllegalStateException. The catch below shuts the helper
                        // down, and the collector in init then logs the message and sets ERROR.
                        if (line.startsWith("ERROR ")) error(line)
                    }
                    if (pending.length >= 4096) error("Unexpected root output")
                }
                if (!process.isAlive) error("Root helper exited")
                if (now - lastResponse >= 30000) {
                    // The message depends on whether any ACTIVE line has arrived since the worker
                    // started.
                    error(if (seenActive) "Root helper stopped responding" else "Root or VPN setup timed out")
                }
                if (now >= nextTarget) {
                    // A null target, meaning no matching VPN network or more than one, sends
                    // CLEAR.
                    writer.write(findTarget(request)?.command() ?: "CLEAR\n")
                    writer.flush()
                    nextTarget = now + 3000
                }
                delay(250)
                lastPoll = now
            }
        } catch (failure: Throwable) {
            // NonCancellable lets the shutdown finish even when collectLatest cancelled the
            // worker. STOP is sent, then the process gets up to 3 s to exit before destroy.
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    writer.write("STOP\n")
                    writer.flush()
                    writer.close()
                } catch (cleanup: Exception) {}
                if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroy()
                log(request.context, "Worker stopped")
            }
            throw failure
        }
        // This point is reached when the loop ends because the coroutine is no longer active, and
        // it uses the same shutdown as the failure path.
        withContext(NonCancellable + Dispatchers.IO) {
            try {
                writer.write("STOP\n")
                writer.flush()
                writer.close()
            } catch (failure: Exception) {}
            if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroy()
            log(request.context, "Worker stopped")
        }
    }

    private fun findTarget(request: Request): Target? {
        val connectivity = request.context.getSystemService(ConnectivityManager::class.java)
        val address = request.cidr.orEmpty().substringBefore('/')
        val targets = connectivity.allNetworks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && capabilities.ownerUid != Process.myUid()) {
                return@mapNotNull null
            }
            val properties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            properties.linkAddresses.ifEmpty { return@mapNotNull null }.takeIf { links ->
                links.any { it.address.hostAddress == address }
            } ?: return@mapNotNull null
            val iface = properties.interfaceName ?: return@mapNotNull null
            // The interface name is written into a space-separated command, so only 1 to 15
            // letters, digits, underscores, dots or hyphens are accepted.
            if (!Pattern.compile("[A-Za-z0-9_.-]{1,15}").matcher(iface).matches()) {
                return@mapNotNull null
            }
            val index = NetworkInterface.getByName(iface)?.index ?: return@mapNotNull null
            // The netId sits in the upper 32 bits of the network handle.
            val netId = network.networkHandle ushr 32
            // Rejects a non-positive interface index and any netId outside 1 to 65535.
            if (index <= 0 || netId !in 1..65535) return@mapNotNull null
            Target(netId, iface, index)
        }
        // Returns null both when nothing matches and when several networks match.
        return targets.singleOrNull()
    }

    /**
     * Each message goes to logcat and to the app log file with a fixed prefix.
     */
    private fun log(context: Context, message: String) {
        Log.i(TAG, message)
        LogFile.append(context, "UDP compatibility: $message")
    }

    data class Request(val context: Context, val enabled: Boolean, val cidr: String?)

    /**
     * Target(100, "tun0", 12) produces the command "TARGET 100 tun0 12\n".
     */
    data class Target(val netId: Long, val iface: String, val index: Int) {
        fun command() = "TARGET $netId $iface $index\n"
    }
}
