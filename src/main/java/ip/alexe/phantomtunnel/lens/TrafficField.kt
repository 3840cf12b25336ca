package ip.alexe.phantomtunnel.lens

import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * The motion of the lens: particles, each carrying a host label, flowing
 * through the tube.
 *
 * OUT crosses from left to right, IN from right to left, and DIRECT runs its
 * own lane and is never enciphered. The pace follows [VpnVisualState.speed],
 * eased in [step].
 */
class TrafficField(
    private val config: LensConfig = LensConfig(),
    seed: Long = 7L,
) {
    enum class Direction(val sign: Float) {
        OUT(1f),
        IN(-1f),

        /** The direct leg: a single lane of its own, never enciphered. */
        DIRECT(1f),
    }

    /** One packet: a label crossing the tube in its [Direction]. */
    class Particle(
        val direction: Direction,
        val born: Float,
        val travel: Float,
        val lane: Float,
        val alpha: Float,
        val text: String,
        val cipher: String,
        val hue: Int,
    ) {
        /** Share of the crossing done at [clock]: 0 at birth, 1 at the far end; not capped above. */
        fun progress(clock: Float): Float = ((clock - born) / travel).coerceAtLeast(0f)
    }

    private val random = Random(seed)
    private val pool = ArrayList<Particle>(config.maxParticles)

    /**
     * Real elapsed time, not scaled by speed; flowTime is the scaled one.
     */
    var clock: Float = 0f
        private set
    var presence = 0f
        private set
    private var speed = 0f

    /** Horizontal advance from one letter of a label to the next. */
    var charAdvance: Float = 0.017f

    /** Time as the particles see it: elapsed time scaled by [speed]. */
    private var flowTime = 0f
    private var laneTurnOut = 0
    private var laneTurnIn = 0

    private var nextOut = 0f
    private var nextIn = 0f
    private var nextDirect = 0f

    val particles: List<Particle>
        get() = pool

    private fun between(range: ClosedFloatingPointRange<Float>): Float =
        range.start + random.nextFloat() * (range.endInclusive - range.start)

    private fun smooth(edge0: Float, edge1: Float, value: Float): Float {
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        // Smoothstep: a quarter of the way gives 0.15625, halfway 0.5, flat at both edges.
        return t * t * (3f - 2f * t)
    }

    /**
     * 0 beyond the tube's ends, rising smoothly to 1 once [LensConfig.edgeFade]
     * inside them.
     */
    private fun edgeFade(x: Float): Float =
        min(
            smooth(-config.edgeOverrun, config.edgeFade, x),
            smooth(-config.edgeOverrun, config.edgeFade, 1f - x),
        )

    /**
     * How much of the lens is at [x] across the tube: 1 on the lens axis,
     * falling off as a bell over [LensConfig.lensHalfWidth].
     */
    fun lensness(x: Float): Float {
        val t = (x - config.lensCenter) / config.lensHalfWidth
        // One half-width from the centre gives exp(-2), about 0.14.
        return exp(-2f * t * t)
    }

    /**
     * The same bell for the direct lane, over [LensConfig.directSpread]: how far
     * the direct track sinks below its lane at [x].
     */
    fun directArc(x: Float): Float {
        val t = (x - config.lensCenter) / config.directSpread
        return exp(-2f * t * t)
    }

    /** True while traffic flows, or while particles remain and are still visible. */
    fun active(state: VpnVisualState): Boolean = state.flows || (pool.isNotEmpty() && presence > 0.01f)

    /** Glow of the lens body for [state] at the current [clock]. */
    fun lensGlow(state: VpnVisualState): Float = lensGlow(state, clock)

    /** Edge fade at [x] across the tube. */
    fun fade(x: Float): Float = edgeFade(x)

    /**
     * Cipher share at [x]: 0 before the lens centre minus [LensConfig.flipWidth],
     * 1 past the centre plus it, smooth in between.
     */
    fun cipherMix(x: Float): Float {
        return smooth(config.lensCenter - config.flipWidth, config.lensCenter + config.flipWidth, x)
    }

    /** As [cipherMix], but the direct leg is never enciphered. */
    fun cipherMix(particle: Particle, x: Float): Float =
        if (particle.direction == Direction.DIRECT) {
            0f
        } else {
            cipherMix(x)
        }

    private fun laneOf(direction: Direction, turn: Int): Float =
        when (direction) {
            // DIRECT has a single lane; OUT and IN rotate through their lane tables.
            Direction.DIRECT -> config.directLane
            else -> {
                val table = if (direction == Direction.OUT) config.lanesOut else config.lanesIn
                // Rotates through the table: with three lanes, turns 0, 1, 2, 3 pick lanes 0, 1,
                // 2, 0.
                table[turn % table.size]
            }
        }

    /** Releases one label in [direction], unless the pool is full. */
    private fun spawn(direction: Direction, text: String) {
        if (pool.size >= config.maxParticles) return
        val turn = when (direction) {
            // Post-increment: this spawn uses the current turn, the next one the following lane.
            Direction.OUT -> laneTurnOut++
            Direction.IN -> laneTurnIn++
            Direction.DIRECT -> 0
        }
        val travel = between(config.travelSeconds)
        pool.add(
            Particle(
                direction = direction,
                born = flowTime,
                travel = travel,
                // Direct keeps its exact lane; IN and OUT are jittered around theirs.
                lane = when (direction) {
                    Direction.DIRECT -> config.directLane
                    else -> (laneOf(direction, turn) + (random.nextFloat() * 2f - 1f) * config.laneJitter)
                },
                alpha = between(config.alphaRange),
                text = text,
                cipher = cipherOf(text),
                hue = hueOf(text),
            ),
        )
    }

    /** A label at rest, [progress] of the way across, for a frozen view. */
    private fun still(direction: Direction, text: String, progress: Float, turn: Int): Particle {
        // Born at -progress * travel so that, with flowTime reset to 0 by freeze, the particle
        // sits at progress: 0.22 gives born -0.88, and 0.88 / 4 = 0.22.
        val travel = 4f
        return Particle(direction, -progress * travel, travel, laneOf(direction, turn), 0.9f, text, cipherOf(text), hueOf(text))
    }

    class Placement(
        var x: Float = 0f,
        var y: Float = 0f,
        var alpha: Float = 0f,
        var lens: Float = 0f,
    )

    /** X of letter [index] of the label, centred on [progress]. */
    fun letterX(particle: Particle, index: Int, progress: Float): Float =
        progress + (index - (particle.text.length - 1) / 2f) * charAdvance

    /**
     * Y of the label at [x]: the direct track sinks along [directArc]; the others
     * are pulled toward the tube's middle as the lens grows.
     */
    fun letterY(particle: Particle, x: Float): Float {
        if (particle.direction == Direction.DIRECT) {
            val arch = directArc(x)
            return config.directLane - config.directLift * arch
        }
        val mid = (config.lensTop + config.lensBottom) / 2f
        // At the lens axis the offset from the middle shrinks by waistPull; far from it the lane
        // stays put.
        return mid + (particle.lane - mid) * (1f - config.waistPull * lensness(x))
    }

    /** Writes where [particle] is now into [out] and returns it. */
    fun place(particle: Particle, out: Placement = Placement()): Placement {
        // Clamped so a label stays at its far end until step removes it.
        val progress = particle.progress(flowTime).coerceIn(0f, 1f)
        // The label starts and ends fully outside the tube: half its length plus the overrun.
        val overhang = particle.text.length * charAdvance * 0.5f + config.edgeOverrun
        // x runs from -overhang at progress 0 to 1 + overhang at 1; a 10-letter label at the
        // default charAdvance has 0.085 of overhang plus edgeOverrun.
        var x = -overhang + (1f + 2f * overhang) * progress
        // IN crosses the other way.
        if (particle.direction == Direction.IN) x = 1f - x
        out.x = x
        out.y = letterY(particle, x)
        out.lens = lensness(x)
        out.alpha = particle.alpha * presence
        return out
    }

    /**
     * Replaces the pool with a still picture: while traffic flows, the two most
     * recent labels each way and the latest direct one, at rest along the tube.
     */
    fun freeze(state: VpnVisualState, feed: TrafficFeed?) {
        pool.clear()
        presence = if (state.flows) 1f else 0f
        speed = 0f
        flowTime = 0f
        // Release times are measured in flowTime, so they restart with it.
        nextOut = 0f; nextIn = 0f; nextDirect = 0f
        if (!state.flows || feed == null) return
        // Index 0 is the newest label and sits nearer its start; the older one sits further along.
        // IN is mirrored in place, so it too is measured from its own start.
        feed.recentOut.take(2).forEachIndexed { index, host ->
            pool.add(still(Direction.OUT, host, if (index == 0) 0.22f else 0.8f, index))
        }
        feed.recentIn.take(2).forEachIndexed { index, host ->
            pool.add(still(Direction.IN, host, if (index == 0) 0.22f else 0.8f, index))
        }
        feed.recentDirect.firstOrNull()?.let { pool.add(still(Direction.DIRECT, it, 0.8f, 0)) }
    }

    /**
     * Advances by [elapsed] seconds (capped at 0.1): eases speed and presence,
     * drops particles that finished crossing and, while traffic flows, releases
     * labels from [feed].
     */
    fun step(elapsed: Float, state: VpnVisualState, feed: TrafficFeed?) {
        // The cap keeps a long pause from jumping particles across the tube; a negative elapsed
        // counts as no time.
        val dt = elapsed.coerceIn(0f, 0.1f)
        val active = state.flows
        // flowTime accumulates dt * speed, so a speed change alters the pace
        // without moving particles already in flight.
        clock += dt
        // The speed follows [state.speed] softly.
        speed += (1f - exp(-dt / config.speedEaseSeconds)) * (state.speed - speed)
        // Eases toward 1 while traffic flows and toward 0 otherwise; after one fadeSeconds it has
        // covered about 63% of the gap (1 - e^-1).
        presence += (1f - exp(-dt / config.fadeSeconds)) * ((if (active) 1f else 0f) - presence)
        // Uses the speed just eased, so this tick already moves at the new pace.
        flowTime += dt * speed

        // Walked backwards so removeAt does not shift indices not yet visited.
        for (index in pool.indices.reversed()) if (pool[index].progress(flowTime) >= 1f) pool.removeAt(index)

        // Nothing new is released once traffic stops.
        if (!active || feed == null) return

        // Release times are measured in flowTime, so releases slow down with speed; each direction
        // releases at most one label per step.
        if (flowTime >= nextOut) {
            // The label is taken from the feed even when the pool is full and spawn drops it, and
            // the next release is still scheduled.
            feed.takeOut()?.let { spawn(Direction.OUT, it); nextOut = flowTime + between(config.releaseEvery) }
        }
        if (flowTime >= nextIn) {
            feed.takeIn()?.let { spawn(Direction.IN, it); nextIn = flowTime + between(config.releaseEvery) }
        }
        if (flowTime >= nextDirect) {
            feed.takeDirect()?.let { spawn(Direction.DIRECT, it); nextDirect = flowTime + between(config.releaseEvery) }
        }
    }
}

// Deterministic pseudonym of the same length as the text: every character is
// replaced by a glyph picked by a rolling hash, dots and colons become '·'.
fun cipherOf(text: String): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789\$#@!%&*?~^"
    val sb = StringBuilder(text.length)
    var h = 0x2545F491
    for ((index, c) in text.withIndex()) {
        // Int arithmetic wraps on overflow; mixing in the index and the previous hash means
        // repeated characters usually get different glyphs.
        h = c.code * 12345 + h * 1103515245 + index
        sb.append(
            if (c == '.' || c == ':') '·'
            else alphabet[Math.floorMod(h ushr 7, alphabet.length)]
        )
    }
    return sb.toString()
}

// Number of distinct hues a host can be mapped to.
const val HUES = 5

/**
 * floorMod keeps the hue in 0 until HUES even when the wrapped hash is negative.
 */
fun hueOf(host: String): Int = Math.floorMod(host.hashCode() * 31 + 7, HUES)

// Registry label from a captured host, without subdomains of subdomains
// ("rr4---sn-5uarln7e.googlevideo.com" -> "googlevideo.com"). IP addresses
// (only digits and dots) and hosts containing ':' are kept whole.
fun shortHost(host: String, maxLen: Int = 22): String {
    val h = host.trim().trim('.').lowercase()
    // three-segment eTLDs ("com.au", "co.uk"): without a list of suffixes,
    // a short second-level part under a two-letter top level keeps three labels.
    fun label(s: String) = if (s.length > maxLen) "…" + s.take(maxLen - 1) else s
    if (!h.all { it.isDigit() || it == '.' } && !h.contains(':')) {
        val p = h.split('.')
        val base = if (p.size > 2) {
            // For example, "news.bbc.co.uk" has "co" and "uk", so it keeps "bbc.co.uk", while
            // hosts ending in "com" keep two labels.
            val threeDeep = p[p.size - 2].length <= 3 && p.last().length == 2
            if (threeDeep) p.takeLast(3).joinToString(".") else p.takeLast(2).joinToString(".")
        } else h
        return label(base)
    }
    return label(h)
}

// Glow strength of the lens: pulses while the tunnel is up or coming up,
// stays flat otherwise.
fun lensGlow(state: VpnVisualState, phase: Float): Float = when (state) {
    VpnVisualState.CONNECTED -> 0.88f + 0.12f * wave(phase, 4.2f)
    VpnVisualState.CONNECTING -> 0.55f + 0.30f * wave(phase, 1.8f)
    VpnVisualState.RECONNECTING -> 0.55f + 0.25f * wave(phase, 1.4f)
    VpnVisualState.DISCONNECTED, VpnVisualState.ERROR -> 0.5f
}

private fun wave(phase: Float, periodSec: Float): Float {
    // One full cycle every periodSec of phase, and the result stays within 0 to 1.
    val t = phase * 2f * PI.toFloat() / periodSec
    return (sin(t) + 1f) / 2f
}
