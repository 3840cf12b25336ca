package ip.alexe.phantomtunnel.lens;

import compose.Composer;
import compose.ComposerImpl;

import graphics.ColorValue;

import ip.alexe.phantomtunnel.R;

import collections.ListFactory;

import java.util.List;

import resources.ResourceColors;

public final class LensPaletteKt {
    /**
     * Builds the palette from colour resources on each call. The $changed flags are accepted but
     * not read here.
     */
    public static final LensPalette lensPalette(Composer $composer, int $changed) {
        ComposerImpl composer = (ComposerImpl) $composer;
        // Opens a replaceable group that must be closed by composer.end before returning. An
        // unbalanced start/end pair corrupts the composer's group structure.
        composer.startReplaceGroup(-1267971714);

        // Arguments are positional and must follow the LensPalette constructor's parameter order.
        // Swapping two reads compiles fine but silently swaps the colours.
        LensPalette lensPalette = new LensPalette(
                ResourceColors.read(composer, R.color.panel_bg),
                ResourceColors.read(composer, R.color.panel_title),
                ResourceColors.read(composer, R.color.panel_label),
                ResourceColors.read(composer, R.color.panel_in),
                ResourceColors.read(composer, R.color.panel_out),
                ResourceColors.read(composer, R.color.panel_track),
                ResourceColors.read(composer, R.color.card_stroke),
                ResourceColors.read(composer, R.color.card_surface),
                ResourceColors.read(composer, R.color.panel_danger),
                ResourceColors.read(composer, R.color.disconnect),
                ResourceColors.read(composer, R.color.status_idle),
                ResourceColors.read(composer, R.color.lens_glass),
                ResourceColors.read(composer, R.color.lens_lift),
                ResourceColors.read(composer, R.color.lens_ray),
                (List) ListFactory.listOf(
                        new ColorValue[]{
                                new ColorValue(ResourceColors.read(composer, R.color.lens_hue_blue)),
                                new ColorValue(ResourceColors.read(composer, R.color.lens_hue_green)),
                                new ColorValue(ResourceColors.read(composer, R.color.lens_hue_violet)),
                                new ColorValue(ResourceColors.read(composer, R.color.lens_hue_orange)),
                                new ColorValue(ResourceColors.read(composer, R.color.lens_hue_cyan))
                        }
                ),
                null
        );

        // Closes the group opened above. Nothing between start and end may return early, or the
        // group is left open.
        composer.end(false);
        return lensPalette;
    }
}
