package app.sheet;

/**
 * Told when the tools bottom sheet (phones) is closed.
 */
public interface BottomSheetListener {
    void onBottomSheetDismissed();
}
