package app.bitmap2;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetHolder {

    /**
     * The set for mode 1 is unsynchronized, so callers must guard any shared access.
     */
    public Set items;

    // Mode 1 keeps insertion order; any other mode uses a synchronized set.
    public SetHolder(int i) {
        if (i != 1) {
            this.items = Collections.synchronizedSet(new HashSet<>());
        } else {
            this.items = new LinkedHashSet<>();
        }
    }
}
