package v2;

/**
 * Helper class that the app's code reaches under this name: the page animation's frame timer, a
 * float-to-int rounding and the palette's theme attributes.
 */
public final class FrameTimer {

    /**
     * The palette's theme attributes, read by index: 0 magnification duration, 1 magnification
     * scale, 2 magnification type, 3 columns per page, 4 horizontal spacing, 5 rows per page,
     * 6 vertical spacing.
     */
    public static final int[] paletteAttrs = {
            com.renreria.bamboopapertab.R.attr.paletteMagnificationDuration,
            com.renreria.bamboopapertab.R.attr.paletteMagnificationScale,
            com.renreria.bamboopapertab.R.attr.paletteMagnification,
            com.renreria.bamboopapertab.R.attr.paletteColumnsPerGroup,
            com.renreria.bamboopapertab.R.attr.paletteHorizontalSpacing,
            com.renreria.bamboopapertab.R.attr.paletteRowsPerGroup,
            com.renreria.bamboopapertab.R.attr.paletteVerticalSpacing};

    /**
     * Rounds to the nearest int, halves up; NaN cannot be rounded.
     */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }
}
