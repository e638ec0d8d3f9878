package app.ui2;

/**
 * Listener interface for orientation changes.
 */
public interface RotationListener {

    /**
     * Receives the display rotation in degrees that BaseActivity sends after an orientation
     * change.
     */
    void onRotationChanged(int screenOrientation);

    void onModeChanged(int mode);
}
