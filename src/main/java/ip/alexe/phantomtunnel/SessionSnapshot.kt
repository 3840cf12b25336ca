package ip.alexe.phantomtunnel

/**
 * Immutable, point-in-time view of the live tunnel, formatted into a status line
 * by [SessionHealthLine].
 *
 * - [connectedAtElapsedMs] — elapsed time in ms at which the tunnel connected;
 *   `null` when not connected.
 * - [rttMs] — latest round-trip time in ms; `0.0` or less when no sample is known.
 * - [reconnects] — number of reconnects this session.
 */
data class SessionSnapshot(
    val connectedAtElapsedMs: Long?,
    val rttMs: Double,
    val reconnects: Int,
)
