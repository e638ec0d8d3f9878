package app.preview;

/**
 * Told when a fling or a scroll to a position of the book list has come to rest.
 */
public interface FlingEndListener {
    void onFlingEnd();
}
