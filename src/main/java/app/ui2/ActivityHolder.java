package app.ui2;

/**
 * An activity that controllers and listeners hold to start screens and register results on.
 */
public interface ActivityHolder {
}
