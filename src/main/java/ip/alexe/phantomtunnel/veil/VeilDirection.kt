package ip.alexe.phantomtunnel.veil

/**
 * Which axis the reveal moves along. [code] and [fromCode] map directions to stable integer codes.
 */
sealed class VeilDirection {
    object FromLeft : VeilDirection()
    object FromRight : VeilDirection()

    object FromTop : VeilDirection()
    object FromBottom : VeilDirection()

    /**
     * Radial reveal around the seed point [x] / [y] (0.5, 0.5 by default in [fromCode]).
     */
    data class Radial(val x: Float, val y: Float) : VeilDirection()

    /**
     * Radial's seed is not encoded, so decoding rebuilds it from fromCode's seedX and seedY.
     */
    fun code(): Int = when (this) {
        is FromLeft -> 0
        is FromRight -> 1
        is FromTop -> 2
        is FromBottom -> 3
        is Radial -> 4
    }

    /** The opposite direction on the same axis; Radial returns itself. */
    fun opposite(): VeilDirection = when (this) {
        is FromLeft -> FromRight
        is FromRight -> FromLeft
        is FromTop -> FromBottom
        is FromBottom -> FromTop
        is Radial -> this
    }

    companion object {
        /**
         * Unknown codes fall back to FromRight, so 1 and any out-of-range value decode the same
         * way.
         */
        fun fromCode(code: Int, seedX: Float = 0.5f, seedY: Float = 0.5f): VeilDirection =
            when (code) {
                0 -> FromLeft
                2 -> FromTop
                3 -> FromBottom
                4 -> Radial(seedX, seedY)
                else -> FromRight
            }
    }
}
