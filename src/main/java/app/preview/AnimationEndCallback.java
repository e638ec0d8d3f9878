package app.preview;

/**
 * Told when the library's hide animation has ended (LibraryView.animateOut).
 */
public interface AnimationEndCallback {
    void onEnd();
}
