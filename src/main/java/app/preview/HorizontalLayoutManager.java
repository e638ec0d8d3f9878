/*
 * A horizontal, non-reversed linear layout manager that keeps extra items laid out on the start
 * side.
 */
package app.preview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class HorizontalLayoutManager extends LinearLayoutManager {
    public HorizontalLayoutManager() {
        super(null, 0, false);
    }

    @Override
    public final void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        // Index 0 is the start side. For example, a width of 1080 with 24 px of padding on each
        // side lays out 1032 px beyond the start edge. Index 1 adds nothing at the end.
        extraLayoutSpace[0] = getWidth() - getPaddingLeft() - getPaddingRight();
        extraLayoutSpace[1] = 0;
    }
}
