package shared.external.services.reporting;

/**
 * The app's usage tracker. It collects nothing of its own (the consent reaches Firebase Analytics
 * directly), so the consent is not kept here.
 */
public final class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setCollectionEnabled(boolean enabled) {
    }
}
