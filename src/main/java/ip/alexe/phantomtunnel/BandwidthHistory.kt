package ip.alexe.phantomtunnel

/** Recent download (in) and upload (out) rates in bytes per second, oldest first, for the bandwidth chart. */
class BandwidthHistory(
    val inBps: FloatArray = FloatArray(0),
    val outBps: FloatArray = FloatArray(0),
) {
    /** A new history with one more sample, keeping the last [max]. */
    fun add(inRate: Float, outRate: Float, max: Int = 60) =
        BandwidthHistory((inBps + inRate).takeLast(max).toFloatArray(), (outBps + outRate).takeLast(max).toFloatArray())
}
