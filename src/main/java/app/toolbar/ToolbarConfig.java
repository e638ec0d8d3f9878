package app.toolbar;

/**
 * Layout settings of the editor toolbar.
 */
public final class ToolbarConfig {
    private ToolbarConfig() {
    }

    /**
     * Whether the toolbar runs along the top or the side of the screen.
     */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
