package app.pdf.color;

import java.util.Arrays;

/**
 * Pairs color component values with their color space; the array is cloned on construction, so
 * later changes to the caller's array do not reach this color.
 */
public final class PdColor {
    public final float[] components;
    public final ColorSpace colorSpace;

    public PdColor(float[] components, ColorSpace colorSpace) {
        this.components = components.clone();
        this.colorSpace = colorSpace;
    }

    @Override
    public final String toString() {
        // patternName always prints as null, because this class stores no pattern.
        StringBuilder builder = new StringBuilder("PDColor{components=");
        builder.append(Arrays.toString(this.components));
        builder.append(", patternName=");
        builder.append((Object) null);
        builder.append('}');
        return builder.toString();
    }
}
