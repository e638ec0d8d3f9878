package app.vector.parser;

import android.util.Half;

/**
 * Shared values of the bpvg readers.
 */
public final class ParserUtils {
    /** Ends the version tag that opens a file, e.g. "bpvg_v0.13\n". */
    public static final String TAG_SUFFIX = "\n";

    private ParserUtils() {
    }

    /** A coordinate stored as a 16-bit half-precision float. */
    public static float decodeCoordinate(int bits) {
        return Half.toFloat((short) bits);
    }
}
