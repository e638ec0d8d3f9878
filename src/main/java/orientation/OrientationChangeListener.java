package orientation;

/**
 * Told when the device starts and ends turning the screen, so that input can pause meanwhile.
 */
public interface OrientationChangeListener {
    void onRotationStart();

    void onRotationEnd();
}
