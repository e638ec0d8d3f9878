package app.collect;

import app.reactive.Observer;
import app.disposables.Disposable2;

import java.io.Serializable;

/**
 * Lightweight notifications of onXXX methods for use in buffering and other operations.
 */
public enum Notification2 {

    /**
     * Complete notification that the terminal event of a stream has been
     * observed by {@link Observer#onComplete()}.
     */
    COMPLETE;

    /**
     * Helper method that emits the correct event on an Observer given the
     * nature of the Object parameter.
     *
     * @param target observer to notify
     * @param value  notification instance; {@code null} is treated as a value
     * @return {@code true} if the notification is a terminal notification,
     * {@code false} otherwise.
     */
    public static boolean accept(Observer target, Object value) {
        // COMPLETE and error notifications are terminal and return true, so a drain loop can stop;
        // any other object, null included, goes to onNext.
        if (value == COMPLETE) {
            target.onComplete();
            return true;
        } else if (value instanceof ErrorNotification) {
            target.onError(((ErrorNotification) value).error);
            return true;
        } else if (value instanceof DisposableNotification) {
            // Delivered through onSubscribe, not as a value; more events may follow, so false is
            // returned.
            target.onSubscribe(((DisposableNotification) value).disposable);
            return false;
        }
        target.onNext(value);
        return false;
    }

    @Override
    public String toString() {
        return "NotificationLite.Complete";
    }

    /**
     * A wrapper type to hold a Throwable and indicate failure.
     */
    public static final class ErrorNotification implements Serializable {

        /** Packaged error. */
        public final Throwable error;

        /**
         * Wraps the given Throwable.
         */
        public ErrorNotification(Throwable error) {
            this.error = error;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when both hold the same or equal Throwables, two nulls included.
            if (obj instanceof ErrorNotification) {
                final ErrorNotification value2 = (ErrorNotification) obj;
                final Throwable t1 = error;
                final Throwable t2 = value2.error;
                return (t1 == t2) || (t1 != null && t1.equals(t2));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Equal errors give equal hashes, matching equals.
            return error.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("NotificationLite.Error");
            // Renders as NotificationLite.Error[ followed by the Throwable's toString and ].
            sb.append("[").append(error).append("]");
            return sb.toString();
        }

    }

    /**
     * A wrapper type to hold a disposable instance.
     */
    public static final class DisposableNotification implements Serializable {

        /** Packaged disposable. */
        public final Disposable2 disposable;

        /**
         * Wrap the disposable.
         */
        public DisposableNotification(Disposable2 disposable) {
            this.disposable = disposable;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("NotificationLite.Disposable");
            sb.append("[").append(disposable).append("]");
            return sb.toString();
        }

    }

}
