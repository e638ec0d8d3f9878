package app.preview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class HorizontalLayoutManager extends LinearLayoutManager {
    public HorizontalLayoutManager() {
        // Orientation 0 is horizontal.
        super(0);
    }

    @Override
    public final void C0(RecyclerView.w_2 state, int[] extraLayoutSpace) {
        // Only the first entry gets extra layout space; the second stays zero.
        extraLayoutSpace[0] = n - C() - D();
        extraLayoutSpace[1] = 0;
    }
}
