/*
 * An abstract base that maps adapter positions to list child indices using headerOffset. It
 * declares the measuring, scrolling and recycling operations a concrete tracker must supply.
 * ListFlingRunnable relies on its startScroll, canScrollBy, scrollBy, pendingTarget and
 * getChildAtPosition.
 */
package app.preview;

import android.graphics.Rect;
import android.view.View;

import com.renreria.bamboopapertab.view.ExtendedListView;

public abstract class ListPositionTracker {
    /**
     * Parent list.
     */
    public ExtendedListView listView;
    public int scrollMode;
    public int pendingTarget;
    public int currentPosition;
    public int maxDistance;
    public int firstPosition;
    public int headerOffset;
    public boolean dataValid;
    public View focusedChild;
    public Rect bounds;

    public ListPositionTracker(ExtendedListView listView) {
        this.listView = listView;
    }

    /**
     * Returns null when the position has no child among those currently attached.
     */
    public final View getChildAtPosition(int position) {
        int childIndex = getChildIndex(position);
        return childIndex != -1 ? listView.getChildAt(childIndex) : null;
    }

    public abstract int measureChild(View child, int maxWidth, int maxHeight);

    /**
     * Index is position minus headerOffset, and only 0 to childCount−1 is accepted. For example,
     * with headerOffset 3 and 5 children, position 5 gives 2 and position 9 gives -1. An input of
     * -1 always gives -1.
     */
    public int getChildIndex(int childPosition) {
        if (childPosition == -1) {
            return -1;
        } else {
            int index = childPosition - this.headerOffset;
            return index >= 0 && index < this.listView.getChildCount() ? index : -1;
        }
    }

    /**
     * The inverse mapping adds headerOffset. An input of -1, or any value above childCount,
     * returns -1, so with headerOffset 3, index 2 gives 5.
     */
    public int getPosition(int position) {
        return position == -1 && position < 0 || position > this.listView.getChildCount() ? -1 : this.headerOffset + position;
    }

    public int getFirstPosition() {
        return 0;
    }

    public abstract int getHeaderHeight();

    public abstract void onScroll(int scrolledBy);

    public abstract boolean canScrollBy(int scrollByDistance);

    public abstract boolean scrollBy(int scrollByDistance);

    public abstract int startScroll(int targetPosition, int finalPosition);

    /**
     * Returns -1 for an empty adapter.
     */
    public int getLastPosition() {
        return this.listView.getAdapter().getCount() - 1;
    }

    public abstract void recycleChild(View child);

}
