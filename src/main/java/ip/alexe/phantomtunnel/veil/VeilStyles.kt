/*
 * Defines four fixed VeilStyle instances and a lookup over them. Each style starts from
 * VeilMaterial.LIGHT or DARK and uses data-class copy to override only some colour and alpha
 * fields, so any field not listed keeps the default material's value, while SILK uses the defaults
 * unchanged. GLASS, INK and SHUTTER also replace the default VeilLook with their own effect
 * strengths, and SHUTTER sets specular, folds, grain and hemWave to zero and turns parallax off.
 * ALL fixes the display order, and byId searches that same list. Nothing here is mutated, and
 * every value is built once, when the object is first accessed.
 */
package ip.alexe.phantomtunnel.veil

import android.graphics.Color

import ip.alexe.phantomtunnel.R

/**
 * The veil-style registry; styles are resolved through [byId]/[ALL].
 */
object VeilStyles {

    /** Silk — the default light and dark materials. */
    val SILK = VeilStyle(
        id = "silk",
        title = R.string.veil_style_silk,
        light = VeilMaterial.LIGHT,
        dark = VeilMaterial.DARK,
    )

    /** Glass — translucent materials over the default ones. */
    val GLASS = VeilStyle(
        id = "glass",
        title = R.string.veil_style_glass,
        light = VeilMaterial.LIGHT.copy(
            base = Color.argb(224, 232, 240, 250),
            foldShadeAlpha = 0.30f,
            foldLight = Color.WHITE,
            foldLightAlpha = 1f,
            noiseAlpha = 0.14f,
            noise = Color.rgb(120, 150, 190),
            shadowAlpha = 0.10f,
        ),
        dark = VeilMaterial.DARK.copy(
            base = Color.argb(214, 16, 22, 30),
            content = Color.rgb(190, 225, 255),
            foldShadeAlpha = 0.10f,
            foldLight = Color.rgb(210, 236, 255),
            foldLightAlpha = 0.55f,
            noise = Color.rgb(170, 215, 255),
            shadowAlpha = 0.34f,
        ),
        look = VeilLook(
            specular = 0.35f,
            folds = 0.25f,
            grain = 0f,
            hemWave = 1.4f,
            sheen = 1.6f,
        ),
    )

    /** Ink — its own colours over the default light and dark materials. */
    val INK = VeilStyle(
        id = "ink",
        title = R.string.veil_style_ink,
        light = VeilMaterial.LIGHT.copy(
            base = Color.argb(224, 246, 242, 234),
            content = Color.rgb(255, 252, 244),
            foldShadeAlpha = 0.50f,
            foldShade = Color.rgb(30, 40, 92),
            foldLight = Color.rgb(255, 250, 240),
            foldLightAlpha = 0.70f,
            noiseAlpha = 0.14f,
            noise = Color.rgb(30, 40, 92),
            shadow = Color.rgb(30, 30, 50),
            shadowAlpha = 0.16f,
            scrim = Color.rgb(240, 236, 228),
            scrimAlpha = 0.45f,
        ),
        dark = VeilMaterial.DARK.copy(
            base = Color.argb(230, 10, 10, 26),
            content = Color.rgb(176, 156, 255),
            foldShadeAlpha = 0.10f,
            foldShade = Color.BLACK,
            foldLight = Color.rgb(196, 178, 255),
            foldLightAlpha = 0.34f,
            noiseAlpha = 0f,
            noise = Color.rgb(176, 156, 255),
            shadow = Color.BLACK,
            shadowAlpha = 0.50f,
            scrim = Color.BLACK,
            scrimAlpha = 0.45f,
        ),
        look = VeilLook(
            specular = 1.6f,
            folds = 1.5f,
            grain = 1.3f,
        ),
    )

    /** Shutter — plain materials with the look effects switched off. */
    val SHUTTER = VeilStyle(
        id = "shutter",
        title = R.string.veil_style_shutter,
        light = VeilMaterial.LIGHT.copy(
            base = Color.argb(235, 248, 248, 250),
            noise = Color.rgb(28, 32, 52),
        ),
        dark = VeilMaterial.DARK.copy(
            base = Color.argb(235, 18, 18, 22),
        ),
        look = VeilLook(
            specular = 0f,
            folds = 0f,
            grain = 0f,
            hemWave = 0f,
            parallax = false,
        ),
    )

    /** All styles, in display order. */
    val ALL: List<VeilStyle> = listOf(SILK, GLASS, INK, SHUTTER)

    /**
     * Returns the first style in ALL whose id equals the argument exactly, with case counting, so
     * byId("ink") gives INK but byId("Ink") gives null. A null id, or one that matches no style,
     * also yields null, which leaves any fallback to the caller. The four ids in ALL are distinct,
     * so at most one style can match.
     */
    fun byId(id: String?): VeilStyle? = ALL.firstOrNull { it.id == id }
}
