package shared.external.services.reporting;

/**
 * The app's usage tracker; it collects only while the user's consent allows it.
 */
public final class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private boolean collectionEnabled;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void setCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }
}
