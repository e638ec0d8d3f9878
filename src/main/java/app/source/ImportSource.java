package app.source;

import java.util.HashSet;
import java.util.Set;

/**
 * Where images may be imported from (1 gallery, 2 files, 3 camera). All are enabled unless
 * disabled here, for instance by a device restriction.
 */
public final class ImportSource {
    public static final int GALLERY = 1;
    public static final int FILES = 2;
    public static final int CAMERA = 3;

    private static final Set<Integer> disabled = new HashSet<>();

    private ImportSource() {
    }

    public static synchronized boolean isEnabled(int source) {
        return !disabled.contains(source);
    }

    public static synchronized void setEnabled(int source, boolean enabled) {
        if (enabled) {
            disabled.remove(source);
        } else {
            disabled.add(source);
        }
    }
}
