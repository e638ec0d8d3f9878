package app.render.surface;

/**
 * What a render layer did with a message: whether it handled it, and the value it answers with
 * (sendMessageSync returns it).
 */
public final class HandleResult {

    public static final HandleResult UNHANDLED = new HandleResult(false, null);
    public static final HandleResult NOT_HANDLED = UNHANDLED;
    public static final HandleResult HANDLED = new HandleResult(true, null);

    public final boolean handled;
    public final Object value;

    private HandleResult(boolean handled, Object value) {
        this.handled = handled;
        this.value = value;
    }

    /**
     * Handled, answering with the flag.
     */
    public static HandleResult of(boolean value) {
        return new HandleResult(true, value);
    }

    /**
     * Handled, answering with the value.
     */
    public static HandleResult of(Object value) {
        return new HandleResult(true, value);
    }

    /**
     * The sender is done with the result. Results are not pooled, so there is nothing to hand back.
     */
    public void finish() {
    }

    /**
     * Same as finish: called once the value has been read.
     */
    public void recycle() {
    }
}
