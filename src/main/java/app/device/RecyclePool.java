package app.device;

/**
 * A fixed ten-slot array, a count and a shared lock object.
 */
public class RecyclePool<T> {
    public final Object lock = new Object();
    public final Object[] items = new Object[10];
    public int count;
}
