/*
 * Implements Map over one flat Object array in which each key sits at an even index and its value
 * right after it, so n entries take exactly 2n slots with no spare capacity. Lookups scan the key
 * slots linearly with equals. put on a new key, putAll and remove each build a new array of the
 * exact new size, while setValue on an entry and put on an existing key overwrite the value slot
 * directly. A null or zero-length table both mean empty, and clear returns to null. put, putAll
 * and setValue reject null keys and values.
 */
package app.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ArrayMap<K, V> implements Map<K, V> {
    /**
     * Alternating slots: table[2i] is a key and table[2i+1] is its value. It is null before the
     * first put, after clear, and after removing the last entry.
     */
    public Object[] table;

    /**
     * Holds only the even slot index of its key and reads the current table at that index on every
     * call, so removing an earlier key shifts which pair this entry sees.
     */
    public final class ArrayMapEntry implements Map.Entry<K, V> {
        public final int index;
        public ArrayMapEntry(int index) {
            this.index = index;
        }

        @Override // java.util.Map.Entry
        public final boolean equals(Object other) {
            // Only another entry of this nested type can be equal, and both key and value must
            // match by equals.
            if (!(other instanceof ArrayMap.ArrayMapEntry)) {
                return false;
            }
            ArrayMapEntry otherEntry = (ArrayMapEntry) other;
            return getKey().equals(otherEntry.getKey()) && getValue().equals(otherEntry.getValue());
        }

        @Override // java.util.Map.Entry
        public final K getKey() {
            return (K) ArrayMap.this.table[this.index];
        }

        @Override // java.util.Map.Entry
        public final V getValue() {
            return (V) ArrayMap.this.table[this.index + 1];
        }

        @Override // java.util.Map.Entry
        public final int hashCode() {
            // Hashes by key alone while equals also compares values; entries with the same key and
            // different values share a hash, which the hashCode contract allows.
            return getKey().hashCode();
        }

        @Override // java.util.Map.Entry
        public final V setValue(V newValue) {
            // Applies the same null rule as put, so value slots never hold null.
            if (newValue == null) {
                throw new NullPointerException("Key or value must not be null.");
            }
            V oldValue = getValue();
            ArrayMap.this.table[this.index + 1] = newValue;
            return oldValue;
        }
    }

    public final int indexOfKey(Object key) {
        // A null key returns -1 at once, since no stored key can be null.
        if (!isEmpty() && key != null) {
            // Steps by two so only key slots are compared and returns the even index, e.g. 2 for
            // the second entry; callers add 1 to reach the value.
            for (int i = 0; i < this.table.length; i += 2) {
                if (key.equals(this.table[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override // java.util.Map
    public final void clear() {
        // Drops the array rather than zero-filling it; isEmpty and size both treat null as empty.
        this.table = null;
    }

    @Override // java.util.Map
    public final boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override // java.util.Map
    public final boolean containsValue(Object value) {
        int index = -1;
        if (!isEmpty() && value != null) {
            // Starts at 1 and steps by two so only value slots are scanned; the index of the first
            // match is reduced to a boolean.
            int i = 1;
            while (true) {
                if (i < this.table.length) {
                    if (value.equals(this.table[i])) {
                        index = i;
                        break;
                    }
                    i += 2;
                } else {
                    break;
                }
            }
        }
        return index >= 0;
    }

    @Override // java.util.Map
    public final Set<Map.Entry<K, V>> entrySet() {
        if (isEmpty()) {
            return Collections.emptySet();
        }
        // LinkedHashSet keeps the entries in table order, and because entries hash and compare by
        // their pair, distinct keys never collapse into one.
        Set set = new LinkedHashSet();
        for (int i = 0; i < this.table.length; i += 2) {
            set.add(new ArrayMapEntry(i));
        }
        // The set is a snapshot: entries added to the map later are absent from it, but setValue
        // on a listed entry still writes to the table.
        return Collections.unmodifiableSet(set);
    }

    @Override // java.util.Map
    public final V get(Object key) {
        int index = indexOfKey(key);
        V value = null;
        if (index < 0) {
            return null;
        }
        // index is the key slot, so the value sits at index + 1.
        value = (V) this.table[index + 1];

        return value;
    }

    @Override // java.util.Map
    public final boolean isEmpty() {
        // Reads the field once so the null check and the length read see the same array.
        Object[] current = this.table;
        return current == null || current.length == 0;
    }

    @Override // java.util.Map
    public final Set<K> keySet() {
        if (isEmpty()) {
            return Collections.emptySet();
        }
        // Builds a copy in insertion order, so later changes to the map do not show in the
        // returned set.
        Set set = new LinkedHashSet();
        for (int i = 0; i < this.table.length; i += 2) {
            set.add((K) this.table[i]);
        }
        return Collections.unmodifiableSet(set);
    }

    @Override // java.util.Map
    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("Key or value must not be null.");
        }
        // First entry: allocate exactly two slots.
        if (this.table == null) {
            this.table = new Object[]{key, value};
            return null;
        }
        int index = indexOfKey(key);
        // New key: copy into an array two slots longer and append the pair, which keeps insertion
        // order; e.g. a 4-slot table becomes 6 slots with the new pair at 4 and 5.
        if (index < 0) {
            Object[] old = this.table;
            int length = old.length;
            Object[] grown = new Object[length + 2];
            System.arraycopy(old, 0, grown, 0, length);
            grown[length] = key;
            grown[length + 1] = value;
            this.table = grown;
            return null;
        }
        // Existing key: overwrite the value in place and return the old one, as Map.put requires.
        V v = (V) this.table[index + 1];
        this.table[index + 1] = value;
        return v;
    }

    @Override // java.util.Map
    public final void putAll(Map<? extends K, ? extends V> map) {
        Object[] newTable;
        int length;
        int pos = 0;
        Object[] current = this.table;
        // Empty target: size the array at two slots per incoming entry and copy the pairs in
        // iteration order, with no duplicate check because the source map's keys are already
        // distinct.
        if (current == null || current.length == 0) {
            this.table = new Object[map.size() << 1];
            for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    throw new NullPointerException("Key or value must not be null.");
                }
                newTable = this.table;
                // pos advances by two per entry, with the key at pos and the value at pos + 1.
                int valuePos = pos + 1;
                newTable[pos] = entry.getKey();
                pos = valuePos + 1;
                newTable[valuePos] = entry.getValue();
            }
            return;
        }
        Object[] old = this.table;
        length = old.length;
        // Non-empty target: allocate for the case where every incoming key is new, e.g. 3 existing
        // plus 2 incoming entries gives 10 slots.
        newTable = new Object[(map.size() << 1) + old.length];
        System.arraycopy(old, 0, newTable, 0, length);
        for (Map.Entry<? extends K, ? extends V> entry2 : map.entrySet()) {
            if (entry2.getKey() == null || entry2.getValue() == null) {
                throw new NullPointerException("Key or value must not be null.");
            }
            // Searches the old table, whose pairs sit unchanged at the front of newTable, so a
            // found index addresses the same pair in newTable.
            int index = indexOfKey(entry2.getKey());
            if (index < 0) {
                // length is the next free slot, starting right after the copied pairs.
                int valuePos = length + 1;
                newTable[length] = entry2.getKey();
                length = valuePos + 1;
                newTable[valuePos] = entry2.getValue();
            } else {
                newTable[index + 1] = entry2.getValue();
            }
        }
        // Keys that only replaced values leave unused slots at the end; trimming them keeps the
        // array length at exactly twice the entry count, which size relies on.
        if (length < newTable.length) {
            Object[] trimmed = new Object[length];
            System.arraycopy(newTable, 0, trimmed, 0, length);
            newTable = trimmed;
        }
        // The new array is published only after every entry is processed, so a null entry found
        // part way through leaves a non-empty map unchanged.
        this.table = newTable;
    }

    @Override // java.util.Map
    public final V remove(Object key) {
        int index = indexOfKey(key);
        if (index < 0) {
            return null;
        }
        Object[] old = this.table;
        V v = (V) old[index + 1];
        int length = old.length;
        // Removing the only pair returns to the null empty state rather than a zero-length array.
        if (length == 2) {
            this.table = null;
        } else {
            // Copies the slots before the pair and the slots after it, closing the gap; e.g.
            // removing index 2 from 6 slots copies slots 0 to 1 and 4 to 5 into a 4-slot array.
            Object[] shrunk = new Object[length - 2];
            System.arraycopy(old, 0, shrunk, 0, index);
            System.arraycopy(this.table, index + 2, shrunk, index, (this.table.length - index) - 2);
            this.table = shrunk;
        }
        return v;
    }

    @Override // java.util.Map
    public final int size() {
        Object[] current = this.table;
        if (current == null) {
            return 0;
        }
        // Two slots per entry, so halving the length gives the entry count.
        return current.length >> 1;
    }

    @Override // java.util.Map
    public final Collection<V> values() {
        if (isEmpty()) {
            return Collections.emptySet();
        }
        // Pre-sized to the entry count. Values come from the odd slots in insertion order and,
        // unlike keySet, duplicates are kept.
        ArrayList arrayList = new ArrayList(this.table.length >> 1);
        for (int i = 1; i < this.table.length; i += 2) {
            arrayList.add((V) this.table[i]);
        }
        return Collections.unmodifiableList(arrayList);
    }
}
