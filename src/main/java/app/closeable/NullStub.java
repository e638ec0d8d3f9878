/*
 * Closeable whose close, finalize and toString all end in throw null, which raises
 * NullPointerException. The IOException handler in toString catches nothing, since no IOException
 * is ever thrown, so the NullPointerException escapes toString as well.
 */
package app.closeable;

import java.io.Closeable;
import java.io.IOException;

public final class NullStub implements Closeable {
    @Override
    public final void close() throws IOException {
        throw null;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        throw null;
    }

    @Override
    public final String toString() {
        try {
            // Never runs; lets the IOException handler below compile.
            if (false) {
                throw (IOException) null;
            }
            synchronized (this) {
                throw null;
            }
        } catch (IOException e) {
            return new StringBuilder("(null - ").append(e.getMessage()).append(")").toString();
        }
    }
}
