package app.source;

/**
 * Where images may be imported from (3 is the camera). Nothing disables a source, so each is
 * enabled.
 */
public final class ImportSource {

    private ImportSource() {
    }

    public static boolean isEnabled(int source) {
        return true;
    }
}
