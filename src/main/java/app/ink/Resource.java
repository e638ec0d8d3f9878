package app.ink;

/**
 * One value handed from a LiveData to its observers, which can be taken only once.
 */
public class Resource<T> {
    public final T content;
    public boolean handled;

    public Resource(T content) {
        this.content = content;
    }

    /**
     * The value, whether or not it was taken.
     */
    public final T getData() {
        return content;
    }

    /**
     * The value on the first call, null after.
     */
    public final T getContentIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return content;
    }

    public final T takeContent() {
        return getContentIfNotHandled();
    }

    public final void consume() {
        handled = true;
    }
}
