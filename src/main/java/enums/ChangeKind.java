package enums;

/**
 * Enum values that the code keeps as int codes: code 1 is the first constant, 2 the second, and
 * so on; code 0 stands for no value.
 */
public final class ChangeKind {
    private ChangeKind() {
    }

    /**
     * The ordinal of the constant with this code. Code 0 (no value) fails.
     */
    public static int ordinal(int code) {
        if (code == 0) {
            throw new NullPointerException("No enum value");
        }
        return code - 1;
    }
}
