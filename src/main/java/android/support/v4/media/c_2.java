package android.support.v4.media;

/**
 * Helper class that the app's code reaches under this name: a StringBuilder started with text.
 */
public final class c_2 {

    private c_2() {
    }

    public static StringBuilder e(String start) {
        return new StringBuilder(start);
    }
}
