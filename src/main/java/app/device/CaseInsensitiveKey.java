/*
 * Wraps a string so that equality ignores case, making it usable as a map key.
 */
package app.device;

import java.util.Locale;

public final class CaseInsensitiveKey {
    public String value;

    public CaseInsensitiveKey(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof CaseInsensitiveKey)) {
            // This branch handles a non-key argument, and this == o has already failed, so Object
            // identity returns false.
            return super.equals(o);
        }
        CaseInsensitiveKey other = (CaseInsensitiveKey) o;
        return (value == null && other.value == null) ||
                (value != null && value.equalsIgnoreCase(other.value));
    }

    @Override
    public final int hashCode() {
        // Lowercasing with Locale.US keeps the hash independent of the default locale.
        return value.toLowerCase(Locale.US).hashCode();
    }

    @Override
    public final String toString() {
        return value;
    }
}
