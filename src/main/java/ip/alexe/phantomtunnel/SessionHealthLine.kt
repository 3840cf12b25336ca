package ip.alexe.phantomtunnel

/** Formats a [SessionSnapshot] into a one-line session status, or `null` when
 *  there's no live tunnel to describe. Formatting is injected (see [Formats])
 *  so this stays pure. */
object SessionHealthLine {

    /**
     * @param nowElapsedMs current time on the same clock as
     *   [SessionSnapshot.connectedAtElapsedMs].
     * @param fmt format strings supplied by the caller.
     * @return the line, or null when [snapshot] is null or not currently connected
     *   (no connect time recorded).
     */
    fun text(snapshot: SessionSnapshot?, nowElapsedMs: Long, fmt: Formats): String? {
        snapshot ?: return null
        val connectedAt = snapshot.connectedAtElapsedMs ?: return null

        val segments = mutableListOf<String>()

        uptime(connectedAt, nowElapsedMs, fmt)?.let { segments += String.format(fmt.up, it) }
        rtt(snapshot.rttMs, fmt)?.let { segments += String.format(fmt.ping, it) }
        if (snapshot.reconnects > 0) segments += String.format(fmt.reconnects, snapshot.reconnects)

        // This is null only when uptime is omitted, there is no RTT sample and there are no
        // reconnects.
        return if (segments.isNotEmpty()) segments.joinToString(SEPARATOR) else null
    }

    /** Format strings for [text], supplied by the caller so [text] itself stays pure. */
    data class Formats(
        /** Uptime segment; takes the formatted uptime string. */
        val up: String,
        /** Round-trip segment; takes the formatted round-trip string. */
        val ping: String,
        /** Reconnect segment; takes the non-zero reconnect count. */
        val reconnects: String,
        /** Seconds, used under a minute. */
        val secs: String,
        /** Whole minutes, used under an hour. */
        val mins: String,
        /** Hours + minutes, used at an hour or over. */
        val hoursMins: String,
        /** Round-trip time in whole milliseconds. */
        val ms: String,
    )

    private const val SEPARATOR = "  ·  "

    /** Elapsed time since connect, coarsest unit that fits: seconds < 1m,
     *  whole minutes < 1h, hours and minutes at 1h+. `null` if the clock went backwards. */
    fun uptime(connectedAtElapsedMs: Long, nowElapsedMs: Long, fmt: Formats): String? {
        // Integer division truncates, so 3,725,000 ms gives 3725 s, shown as 1 h 2 min.
        val totalSeconds = ((nowElapsedMs - connectedAtElapsedMs) / 1000).toInt()
        // A negative span means the clock went backwards, so the segment is omitted instead of
        // showing a negative time.
        if (totalSeconds < 0) return null
        return when {
            totalSeconds < 60 -> String.format(fmt.secs, totalSeconds)
            // Minutes run up to 3599 s, which shows as 59 min. From 3600 s on, hours and minutes
            // are used.
            totalSeconds / 60 < 60 -> String.format(fmt.mins, totalSeconds / 60)
            else -> String.format(fmt.hoursMins, totalSeconds / 3600, (totalSeconds % 3600) / 60)
        }
    }

    fun rtt(rttMs: Double, fmt: Formats): String? {
        // Zero or negative means no sample, so the ping segment is left out.
        if (rttMs <= 0.0) return null
        // Rounds half up: 12.5 ms shows as 13.
        return String.format(fmt.ms, Math.round(rttMs).toInt())
    }
}
