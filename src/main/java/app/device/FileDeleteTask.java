package app.device;

import java.io.File;

/**
 * Runnable that deletes a file, or a whole directory tree, through deleteRecursively, discarding
 * its result.
 */
public final class FileDeleteTask
        implements Runnable {
    public final File file;

    public FileDeleteTask(File oneFile) {
        file = oneFile;
    }

    @Override
    public final void run() {
        FileUtils.deleteRecursively(file, false);
    }
}
