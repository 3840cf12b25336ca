/*
 * Holds two fixed palettes for a translucent panel surface and picks one from the system
 * night-mode setting. Each palette pairs color ints with separate 0 to 1 alpha fractions for fold
 * lighting, specular, edge, shadow, noise, scrim and text layers. Callers get a palette through
 * forContext.
 */
package ip.alexe.phantomtunnel.veil

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/**
 * All colors except base are opaque ARGB ints whose strength comes from the paired alpha field.
 * base carries its own alpha byte instead. shadowWidthDp is in density-independent pixels, so it
 * needs converting before use as pixels.
 */
data class VeilMaterial(
    val base: Int,
    val foldLight: Int,
    val foldLightAlpha: Float,
    val foldShade: Int,
    val foldShadeAlpha: Float,
    val specular: Int,
    val specularAlpha: Float,
    val backlightShadeAlpha: Float,
    val edge: Int,
    val edgeAlpha: Float,
    val shadow: Int,
    val shadowAlpha: Float,
    val shadowWidthDp: Float,
    val noise: Int,
    val noiseAlpha: Float,
    val scrim: Int,
    val scrimAlpha: Float,
    val content: Int,
    val contentSecondary: Int,
) {
    companion object {
        /**
         * backlightShadeAlpha is zero here, so any layer drawn with it stays invisible in dark
         * mode.
         */
        val DARK = VeilMaterial(
            base = Color.argb(219, 15, 16, 20),
            foldLight = Color.rgb(214, 222, 255),
            foldLightAlpha = 0.070f,
            foldShade = Color.BLACK,
            foldShadeAlpha = 0.300f,
            specular = Color.rgb(226, 232, 255),
            specularAlpha = 0.300f,
            backlightShadeAlpha = 0f,
            edge = Color.WHITE,
            edgeAlpha = 0.100f,
            shadow = Color.BLACK,
            shadowAlpha = 0.420f,
            shadowWidthDp = 36f,
            noise = Color.WHITE,
            noiseAlpha = 0.050f,
            scrim = Color.BLACK,
            scrimAlpha = 0.400f,
            content = Color.rgb(243, 241, 245),
            contentSecondary = Color.rgb(150, 147, 157),
        )

        /**
         * base alpha 0xD6 is 214 of 255, about 84% opacity.
         */
        val LIGHT = VeilMaterial(
            base = Color.argb(0xD6, 0xF5, 0xF5, 0xF8),
            foldLight = Color.WHITE,
            foldLightAlpha = 0.550f,
            foldShade = Color.rgb(28, 32, 52),
            foldShadeAlpha = 0.060f,
            specular = Color.rgb(250, 252, 255),
            specularAlpha = 0.850f,
            backlightShadeAlpha = 0.100f,
            edge = Color.WHITE,
            edgeAlpha = 0.900f,
            shadow = Color.rgb(28, 32, 52),
            shadowAlpha = 0.130f,
            shadowWidthDp = 28f,
            noise = Color.BLACK,
            noiseAlpha = 0.030f,
            scrim = Color.rgb(244, 242, 251),
            scrimAlpha = 0.450f,
            content = Color.rgb(28, 25, 51),
            contentSecondary = Color.rgb(107, 114, 140),
        )

        fun forContext(context: Context): VeilMaterial {
            // uiMode packs type and night bits together; masking keeps only the night bits.
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both fall through to LIGHT.
            return if (night == Configuration.UI_MODE_NIGHT_YES) DARK else LIGHT
        }
    }
}
