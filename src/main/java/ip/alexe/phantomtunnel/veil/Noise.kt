/*
 * Builds a 128×128 two-octave value-noise field once, lazily, from a fixed seed so the pattern
 * never varies between runs, and turns it into bitmaps tinted per colour. Each colour's bitmap is
 * created on first request and later calls return the same instance.
 */
package ip.alexe.phantomtunnel.veil

import android.graphics.Bitmap
import java.util.Random
import kotlin.math.floor

/**
 * Precomputed tinted noise bitmap. The noise field is built once and re-tinted per colour.
 */
internal object Noise {
    private const val SIZE = 128

    private val field: FloatArray by lazy { build(SIZE) }
    private val tintedCache = HashMap<Int, Bitmap>()

    private fun build(size: Int): FloatArray {
        val rnd = Random(11)
        val g1 = FloatArray(8 * 8) { rnd.nextFloat() }
        val g2 = FloatArray(32 * 32) { rnd.nextFloat() }
        val out = FloatArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // u and v stop at 127/128, so each octave crosses its grid once and the field
                // tiles seamlessly.
                val u = x / size.toFloat()
                val v = y / size.toFloat()
                val oct1 = sample(g1, 8, u, v)
                val oct2 = sample(g2, 32, u, v)
                // The weights sum to 1, so the value stays within [0, 1) like the lattice values.
                out[y * size + x] = 0.6f * oct1 + 0.4f * oct2
            }
        }
        return out
    }

    /** Bilinear value-noise sample over a tiling grid of size [n], smoothstepped. */
    private fun sample(grid: FloatArray, n: Int, u: Float, v: Float): Float {
        val fx = u * n
        val fy = v * n
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        val tx = smooth(fx - x0)
        val ty = smooth(fy - y0)

        fun at(xi: Int, yi: Int): Float {
            // floorMod wraps the far neighbour: with n = 8 and x0 = 7, column 8 reads column 0.
            val ix = Math.floorMod(xi, n)
            val iy = Math.floorMod(yi, n)
            return grid[iy * n + ix]
        }

        val top = lerp(at(x0, y0), at(x0 + 1, y0), tx)
        val bot = lerp(at(x0, y0 + 1), at(x0 + 1, y0 + 1), tx)
        return lerp(top, bot, ty)
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    private fun smooth(t: Float) = t * t * (3f - 2f * t)

    /** The noise rendered as an ARGB_8888 bitmap tinted to [colour] — cached per colour. */
    fun tinted(colour: Int): Bitmap = tintedCache.getOrPut(colour) {
        val r = android.graphics.Color.red(colour)
        val g = android.graphics.Color.green(colour)
        val b = android.graphics.Color.blue(colour)
        val field = field
        val pixels = IntArray(SIZE * SIZE) { i ->
            val a = (field[i] * 255).toInt()
            android.graphics.Color.argb(a, r, g, b)
        }
        Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
    }
}
