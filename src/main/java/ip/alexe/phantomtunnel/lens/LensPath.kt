package ip.alexe.phantomtunnel.lens

/**
 * The texts of the path view (ends, rates, totals, health) together with the
 * two throughput histories.
 */
class LensPath(
    val you: String,
    val internet: String,
    val server: String,
    val rateOut: String,
    val rateIn: String,
    val totalOut: String,
    val totalIn: String,
    val health: String,
    val inBps: FloatArray,
    val outBps: FloatArray,
)
