package app.pageanim;

/**
 * Recomputes the panel layout once the container has been laid out.
 */
public final class OrientationLayoutTask implements Runnable {

    /**
     * Controller whose layout is recomputed
     */
    public final BrowsePagesController controller;

    /**
     * Whether the panel is opened afterwards
     */
    public final boolean animated;

    public OrientationLayoutTask(BrowsePagesController controller, boolean animated) {
        this.controller = controller;
        this.animated = animated;
    }

    @Override
    public final void run() {
        // Posted after a layout pass, so the measured sizes read by updateLayout are current.
        BrowsePagesController.updateLayout(controller, animated);
    }
}
