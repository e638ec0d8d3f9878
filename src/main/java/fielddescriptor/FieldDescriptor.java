/*
 * Names a field and attaches a map of properties keyed by class; two descriptors are equal when
 * both their names and their maps are equal.
 */
package fielddescriptor;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {

    public final String name;
    public final Map<Class<?>, Object> properties;

    public FieldDescriptor(final String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Factory method.
     */
    public static FieldDescriptor of(final String name) {
        // Uses an empty immutable map, so a descriptor made here equals any other with the same
        // name and an empty map.
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }
        final FieldDescriptor that = (FieldDescriptor) o;
        // Both name and properties must be non-null, or equals and hashCode throw
        // NullPointerException.
        return name.equals(that.name) &&
                properties.equals(that.properties);
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + '}';
    }
}
