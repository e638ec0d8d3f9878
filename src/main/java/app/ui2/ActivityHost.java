package app.ui2;

/**
 * An activity that hosts the app's screens.
 */
public interface ActivityHost {
}
