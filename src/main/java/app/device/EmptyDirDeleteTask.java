/*
 * Runnable that deletes a directory's contents through deleteRecursively with onlyIfEmpty true,
 * keeping the directory itself.
 */
package app.device;

import java.io.File;

public final class EmptyDirDeleteTask
        implements Runnable {
    public final File file;
    /**
     * Always true here, because the only constructor sets it.
     */
    public final boolean onlyIfEmpty;

    public EmptyDirDeleteTask(File oneFile) {
        file = oneFile;
        onlyIfEmpty = true;
    }

    @Override
    public final void run() {
        FileUtils.deleteRecursively(file, onlyIfEmpty);
    }
}
