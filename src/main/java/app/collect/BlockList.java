package app.collect;

import app.functions.Predicate;

/**
 * A block-based add-only list.
 */
public final class BlockList<T> {

    /**
     * Size of each block; holds 4 values plus the final index, which is used to store the next
     * block.
     */
    private static final int SIZE = 4 + 1;

    /**
     * Head block of the list.
     */
    public final Object[] head = new Object[SIZE];
    /**
     * Tail block of the list.
     */
    public Object[] tail = head;
    /**
     * Offset of the next item to be added.
     */
    public int offset;

    /**
     * Adds the given item to the block list.
     *
     * @param value value to be added to the list
     */
    public void add(T value) {
        int offset = this.offset;
        // The last slot holds the link, so every fifth add chains a new block; the fifth value
        // lands in slot 0 of block two.
        if (offset == SIZE - 1) { // Grow list by adding a new block
            final Object[] next = new Object[SIZE];
            tail[SIZE - 1] = next;
            tail = next;
            offset = 0;
        }
        tail[offset] = value;
        this.offset = offset + 1;
    }

    /**
     * Called with each non-null value in the linked array blocks.
     *
     * @param <T> value type
     */
    public interface BlockPredicate<T> extends Predicate<T> {
        @Override
        boolean test(T value);
    }

    /**
     * Loops over all blocks and calls the predicate for each non-null value until the predicate
     * returns {@code true}.
     *
     * @param predicate predicate that gets called with the non-null values
     */
    public void anyMatch(BlockPredicate<? super T> predicate) {
        // Follows the link slot until a block has no successor.
        for (Object[] block = head; block != null; block = (Object[]) block[SIZE - 1]) {
            for (int i = 0; i < SIZE - 1; i++) {
                final Object value = block[i];

                // The first null ends this block's scan; in the last block it marks unused slots.
                if (value == null)
                    break;

                if (predicate.test((T) value)) // Stop at the first match
                    return;
            }
        }
    }

}
