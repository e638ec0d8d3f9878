package shared.app.core.analytics;

/**
 * The user's analytics consent for this process: loaded from the preferences when they are
 * created, changed by the analytics settings screen.
 */
public final class AnalyticsState {
    public static boolean enabled;

    private AnalyticsState() {
    }
}
