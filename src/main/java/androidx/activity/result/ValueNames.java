package androidx.activity.result;

/**
 * Stored names of the cloud error notice states (the app's own helper that the code reaches under
 * this package): 1 CLEAR, 2 PENDING, 3 DISPLAYED. An unknown or missing name reads as CLEAR.
 */
public final class ValueNames {
    private static final String[] NAMES = {"CLEAR", "PENDING", "DISPLAYED"};

    private ValueNames() {
    }

    public static String nameOf(int state) {
        return NAMES[state - 1];
    }

    public static int codeOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        return 1;
    }
}
