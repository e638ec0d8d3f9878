package app.preview;

/**
 * Shows or hides the progress indicator over the page.
 */
public interface ProgressCallback {
    void showProgress(boolean show);
}
