/*
 * IOException subtype that carries only a detail message.
 */
package app.storage;

import java.io.IOException;

public final class StorageException extends IOException {

    public StorageException(String detailMessage) {
        super(detailMessage);
    }
}
