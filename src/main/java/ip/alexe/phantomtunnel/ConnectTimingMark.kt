package ip.alexe.phantomtunnel

import android.os.SystemClock
import android.util.Log

// Метка тайминга connect-пути в logcat: время от tStart до шага step.
internal class ConnectTimingMark(private val tStart: Long) : (String) -> Int {
    /**
     * Returns the result of Log.i so the class fits (String) -> Int.
     */
    override fun invoke(step: String): Int {
        return Log.i("VpnTunnelService", "connect timing: $step at +${SystemClock.elapsedRealtime() - tStart} ms")
    }
}
