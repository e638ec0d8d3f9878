package app.collect;

/**
 * An open-addressing hash set with linear probing.
 */
public final class ObjectHashSet<T> {

    /**
     * The open-addressed table.
     */
    public T[] t;

    /**
     * Mask for fast modulo.
     */
    public int mask;

    /**
     * The maximum number of elements before the table grows.
     */
    public int max;

    /**
     * The number of elements in this set.
     */
    public int size;

    /**
     * Constructs with the default capacity of 16.
     */
    public ObjectHashSet() {
        // 32 - numberOfLeadingZeros(15) is 4, so capacity is 16. A power of two lets & mask
        // replace modulo.
        final int capacity = 1 << (32 - Integer.numberOfLeadingZeros(15)); // Fast modulo
        mask = capacity - 1;
        // Grows at 75% load: 12 of 16 slots.
        max = (int) (capacity * 0.75F);
        t = (T[]) new Object[capacity];
    }

    /**
     * Adds the value to this set.
     *
     * @param v the value to add, not null
     */
    public void add(Object v) {
        T[] a = t;
        int m = mask;

        // Spread the hash code before masking
        int h = v.hashCode() * -1640531527;
        // Folding the high 16 bits into the low ones keeps masked indices from depending only on
        // the low hash bits.
        int idx = (h ^ h >>> 16) & m;

        Object curr = a[idx];

        if (curr != null) {
            if (curr.equals(v)) {
                return;
            }
            // Linear probing steps to the next slot, wrapping via the mask, until an empty slot or
            // an equal element. The load limit keeps an empty slot available.
            do {
                idx = (idx + 1) & m;
                curr = a[idx];
                if (curr == null) {
                    break;
                }
                if (curr.equals(v)) {
                    return;
                }
            } while (true);
        }

        a[idx] = (T) v;
        // Doubles the table; the 12th element moves everything to 32 slots with a limit of 24.
        if (++size >= max) {
            T[] b = t;
            int c = b.length;
            int newCapacity = c << 1;
            int newMask = newCapacity - 1;
            Object[] d = new Object[newCapacity];
            int n = size;
            do {
                // Walks old slots from the end, skipping empties; n counts the elements still to
                // move, so the loop stops once all are rehashed.
                do {
                    c--;
                } while (b[c] == null);
                int hash = b[c].hashCode() * -1640531527;
                int newIdx = (hash ^ hash >>> 16) & newMask;
                // No equals check is needed here: the elements are already distinct.
                if (d[newIdx] != null) {
                    do {
                        newIdx = (newIdx + 1) & newMask;
                    } while (d[newIdx] != null);
                }
                d[newIdx] = b[c];

                n--;
            } while (n != 0);

            mask = newMask;
            max = (int) (newCapacity * 0.75F);
            t = (T[]) d;
        }
    }

    /**
     * Removes the entry at {@code start} and moves following entries of its probe chain back so
     * that they stay reachable.
     *
     * @param start the slot of the removed entry
     * @param m     the mask for wrapping around
     * @param a     the array to work on
     */
    public void shiftBack(int start, int m, Object[] a) {
        // The caller must have found the entry at start; the size drops once for it.
        size--;
        do {
            int next = start + 1;

            while (true) {
                next &= m;

                Object curr = a[next];

                // An empty slot ends the probe chain, so the current hole is cleared and nothing
                // further moves.
                if (curr == null) {
                    a[start] = null;
                    return;
                }

                int h = curr.hashCode() * -1640531527;
                int e = (h ^ h >>> 16) & m;
                // An entry may move into the hole only if its home slot e lies cyclically outside
                // (start, next]. Otherwise it would sit before its home and become unreachable.
                boolean canShiftBack = start <= next ? start >= e || e > next : start >= e && e > next;
                if (canShiftBack) {
                    // The entry moves back and its old slot becomes the new hole.
                    a[start] = curr;
                    start = next;
                    break;
                }
                next++;
            }
        } while (true);
    }

}
