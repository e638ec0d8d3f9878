package app.bradalix.io;

/**
 * Receives the progress of the steps of an import or export.
 */
public interface ProgressListener {
    /**
     * @param book the name of the book being processed
     * @param stepProgress the progress of the step, 0 to 1
     * @param step the index of the step
     */
    void updateImportProgress(String book, float stepProgress, int step);
}
