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
            bg = Color.argb(224, 232, 240, 250),
            fiberStrength = 0.30f,
            fogColor = Color.WHITE,
            fogStrength = 1f,
            grainStrength = 0.14f,
            grainColor = Color.rgb(120, 150, 190),
            grainScale = 0.55f,
            shadowStrength = 0.10f,
            backdropBlurRadiusDp = 22f,
        ),
        dark = VeilMaterial.DARK.copy(
            bg = Color.argb(214, 16, 22, 30),
            textPrimary = Color.rgb(190, 225, 255),
            fiberStrength = 0.10f,
            fogColor = Color.rgb(210, 236, 255),
            fogStrength = 0.55f,
            grainColor = Color.rgb(170, 215, 255),
            grainScale = 0.32f,
            shadowStrength = 0.34f,
            backdropBlurRadiusDp = 26f,
        ),
        look = VeilLook(
            mistBrightness = 0.35f,
            mistDensity = 0.25f,
            fogAlpha = 0f,
            softVignetteStrength = 1.4f,
            bokehIntensity = 1.6f,
            bokehSpeed = 1.4f,
        ),
        physics = VeilPhysics(
            parallaxMaxYDip = 14f,
            parallaxMaxXDip = 12f,
            parallaxAmbientSwayDip = 24f,
        ),
    )

    /** Ink — fully specified light and dark materials. */
    val INK = VeilStyle(
        id = "ink",
        title = R.string.veil_style_ink,
        light = VeilMaterial(
            bg = Color.argb(224, 246, 242, 234),
            textPrimary = Color.rgb(255, 252, 244),
            fiberStrength = 0.50f,
            fiberColor = Color.rgb(30, 40, 92),
            fiberScale = 0.10f,
            fogColor = Color.rgb(255, 250, 240),
            fogStrength = 0.70f,
            grainStrength = 0.14f,
            grainColor = Color.rgb(30, 40, 92),
            grainScale = 0.22f,
            shadowColor = Color.rgb(30, 30, 50),
            shadowStrength = 0.16f,
            backdropBlurRadiusDp = 32f,
            textShadowColor = Color.rgb(40, 36, 30),
            textShadowOffset = 0.025f,
            vignetteColor = Color.rgb(240, 236, 228),
            vignetteStrength = 0.45f,
            plateColor = Color.rgb(26, 30, 60),
            plateGlowColor = Color.rgb(110, 108, 120),
        ),
        dark = VeilMaterial(
            bg = Color.argb(230, 10, 10, 26),
            textPrimary = Color.rgb(176, 156, 255),
            fiberStrength = 0.10f,
            fiberColor = Color.BLACK,
            fiberScale = 0.38f,
            fogColor = Color.rgb(196, 178, 255),
            fogStrength = 0.34f,
            grainStrength = 0f,
            grainColor = Color.rgb(176, 156, 255),
            grainScale = 0.14f,
            shadowColor = Color.BLACK,
            shadowStrength = 0.50f,
            backdropBlurRadiusDp = 40f,
            textShadowColor = Color.WHITE,
            textShadowOffset = 0.06f,
            vignetteColor = Color.BLACK,
            vignetteStrength = 0.45f,
            plateColor = Color.rgb(240, 238, 250),
            plateGlowColor = Color.rgb(150, 144, 172),
        ),
        look = VeilLook(
            mistBrightness = 1.6f,
            mistDensity = 1.5f,
            fogAlpha = 1.3f,
        ),
        physics = VeilPhysics(
            parallaxMaxYDip = 8.5f,
            parallaxMaxXDip = 7.5f,
            parallaxAmbientSwayDip = 12f,
        ),
    )

    /** Shutter — plain materials with the look effects switched off. */
    val SHUTTER = VeilStyle(
        id = "shutter",
        title = R.string.veil_style_shutter,
        light = VeilMaterial.LIGHT.copy(
            bg = Color.argb(235, 248, 248, 250),
            grainColor = Color.rgb(28, 32, 52),
            grainScale = 0.12f,
        ),
        dark = VeilMaterial.DARK.copy(
            bg = Color.argb(235, 18, 18, 22),
            grainScale = 0.14f,
        ),
        look = VeilLook(
            mistBrightness = 0f,
            mistDensity = 0f,
            fogAlpha = 0f,
            softVignetteStrength = 0f,
            ambientDrift = false,
        ),
        physics = VeilPhysics(
            wordmarkPop = 40f,
            parallaxMaxYDip = 16f,
            parallaxMaxXDip = 15f,
            parallaxAmbientSwayDip = 26f,
        ),
    )

    /** All styles, in display order. */
    val ALL: List<VeilStyle> = listOf(SILK, GLASS, INK, SHUTTER)

    /**
     * A null or unknown id returns null rather than a default style. Matching is exact and
     * case-sensitive, so byId("ink") returns INK but byId("Ink") returns null. The first match in
     * ALL wins, so ids must stay unique.
     */
    fun byId(id: String?): VeilStyle? = ALL.firstOrNull { it.id == id }
}
