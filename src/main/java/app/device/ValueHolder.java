package app.device;

/**
 * A mutable holder whose volatile field makes each write visible to other threads.
 */
public final class ValueHolder<T> {
    public volatile T value;
}
