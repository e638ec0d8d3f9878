/*
 * A horizontal, adapter-backed list that keeps its items in one row along the bottom edge and
 * moves the children directly for drag, fling and overscroll, leaving the view's own scroll
 * position at 0. onLayout recycles every child into scrapViews and has positionTracker.onScroll
 * rebuild the row around nextSelectedPosition, filling outward to both padded edges. While
 * scrolling, children are offset, those past the edges plus a slack are detached, and the opened
 * side is filled. Selection changes go through setSelectedPositionInAdapterWrapper, which either
 * scrolls through flingRunnable or selects at once. The observer snapshots children to bitmaps so
 * that inserts and removals can animate.
 */
package com.renreria.bamboopapertab.view;

import com.renreria.bamboopapertab.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SyncStatusCodes;

import com.renreria.bamboopapertab.gesture.BasicGestureHandler;
import com.renreria.bamboopapertab.gesture.GestureListeners;
import com.renreria.bamboopapertab.gesture.GestureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.adapter.HeadingViewListAdapter;
import app.preview.BookItemAnimatorFactory;
import app.preview.FlingEndListener;
import app.preview.ListFlingRunnable;
import app.preview.ListPositionTracker;
import app.preview.ListScrollRunnable;
import app.preview.ListScrollStarter;

import animation.easing.EaseFunction;
import animation.easing.EaseType;
import animation.easing.Interpolators;
import animation.easing.AnimatorProvider;
import animation.easing.TanhInterpolator;
import animation.easing.VisibilityAnimationManager;

import observable.ListObservable;
import observable.ListObserver;

/**
 * Implements the basic gesture callbacks so the registered BasicGestureHandler reports drags, taps
 * and long presses straight to this list. touchState, set by the touch entry points and the drag
 * callbacks, decides which of those callbacks act.
 */
public class ExtendedListView extends AdapterView<ListAdapter> implements
        GestureListeners.BasicGestureListener
{
    /**
     * Quadratic ease-in shared as the default interpolator by both animation config classes below.
     */
    public static final Interpolator DEFAULT_INTERPOLATOR = Interpolators.getInterpolator(EaseType.IN, EaseFunction.QUADRATIC);
    /**
     * Static, so every ScrollConfig created with defaults shares this single instance; state
     * changed on it is seen by all of them.
     */
    public static final TanhInterpolator DEFAULT_TANH_INTERPOLATOR = new TanhInterpolator();

    /**
     * Animation settings used when items appear or disappear.
     */
    public static final class ScrollConfig
    {
        /**
         * Read from a styled attribute in the constructor. A value of 0 turns the matching
         * animateAppearing or animateDisappearing flag off, and an appear mode of 2 makes
         * animateItemChange pass reset true to its pre-draw animator.
         */
        public int mode = 1;
        /**
         * The constructor overwrites all three durations from attributes. A missing fling duration
         * attribute arrives as -1 and falls back to another duration of the same config.
         */
        public int firstDuration = 250;
        public int scrollDuration = 400;
        public int flingDuration = 250;
        public Interpolator interpolator = ExtendedListView.DEFAULT_INTERPOLATOR;
        public TanhInterpolator scroller = ExtendedListView.DEFAULT_TANH_INTERPOLATOR;
    }

    /**
     * A client registers these callbacks through setDataChangeAnimationListener, which stores them
     * in dataChangeListener.
     */
    public interface DataChangeAnimationListener
    {
        void onAnimationCancel();

        void onAnimationEnd();

        void onAnimationRepeat();

        void onAnimationStart();
    }

    /**
     * ExtendedListView-Specialization of a SavedState.
     */
    public static class SavedState extends View.BaseSavedState
    {
        /**
         * Required by Parcelable so the framework can rebuild the state. createFromParcel goes
         * through the Parcel constructor, which reads the fields back in the order writeToParcel
         * wrote them.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public final SavedState createFromParcel(Parcel parcel)
            {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }

        };
        public int listLeft;
        public int listLeftOffset;
        /**
         * onSaveInstanceState fills this from selectedPosition, and onRestoreInstanceState puts it
         * back as both the selected and the next selected position.
         */
        public int selectedItemPosition;
        /**
         * Adapter position of the first child at save time. It stays 0 when the list had no
         * children or an empty adapter then.
         */
        public int firstItemPosition;

        public SavedState(Parcelable parcelable)
        {
            super(parcelable);
        }

        @Override
        public final String toString()
        {
            return new StringBuilder("SavedState: { ").append("listLeft: ").append(listLeft)
                    .append(", listLeftOffset: ").append(listLeftOffset).append(", firstItemPosition: ").append(firstItemPosition)
                    .append(", selectedItemPosition: ").append(selectedItemPosition).toString();
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            // The four ints are written in a fixed order that the Parcel constructor has to read
            // back in the same order; adding a field means changing both methods.
            parcel.writeInt(listLeft);
            parcel.writeInt(listLeftOffset);
            parcel.writeInt(selectedItemPosition);
            parcel.writeInt(firstItemPosition);
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them; a mismatch would swap
         * values between fields.
         */
        public SavedState(Parcel parcel)
        {
            super(parcel);
            listLeft = parcel.readInt();
            listLeftOffset = parcel.readInt();
            selectedItemPosition = parcel.readInt();
            firstItemPosition = parcel.readInt();
        }
    }

    /**
     * Lays out the list items from left to right.
     * Subclasses lay them out in reversed order or centered around the selected item.
     */
    public static class LayoutStrategy extends ListPositionTracker
    {
        /**
         * Interpolates each edge on its own as start + (end - start) * fraction, truncated to int;
         * for left going from 0 to 100 at fraction 0.25 it gives 25. A new Rect is returned on
         * every frame, so the start and end rects passed in are never changed.
         */
        public static final TypeEvaluator RECT_EVALUATOR = new TypeEvaluator() {
            @Override
            public final Object evaluate(float fraction, Object startValue, Object endValue)
            {
                Rect start = (Rect) startValue;
                Rect end = (Rect) endValue;
                int left = start.left;
                int newLeft = (int) ((end.left - left) * fraction + left);
                int top = start.top;
                int newTop = (int) ((end.top - top) * fraction + top);
                int right = start.right;
                int newRight = (int) ((end.right - right) * fraction + right);
                int bottom = start.bottom;
                int newBottom = (int) (fraction * (end.bottom - bottom) + bottom);
                return new Rect(newLeft, newTop, newRight, newBottom);
            }

        };
        /**
         * Used by createAlphaAnimator to step the drawable alpha through whole values from 255 to
         * 0.
         */
        public static final IntEvaluator INT_EVALUATOR = new IntEvaluator();
        /**
         * Set by recycleChild() when the left edge of the next laid out view is given.
         */
        public boolean hasPendingAnchor;
        /**
         * Width of the measured template view.
         */
        public int childWidth = 0;
        /**
         * Drawn after the children.
         */
        public ArrayList<BitmapDrawable> rightDrawables = new ArrayList<>();
        /**
         * Drawn before the children.
         */
        public ArrayList<BitmapDrawable> leftDrawables = new ArrayList<>();

        public LayoutStrategy(ExtendedListView lv)
        {
            super(lv);
        }

        /**
         * Walks an animator tree recursively: nested AnimatorSets are descended, and every
         * ValueAnimator met loses its alpha and translationX holders while other properties such
         * as scale keep running. Animators of any other type are left untouched.
         */
        public static void stripAlphaAndTranslation(Animator animator)
        {
            if(animator instanceof AnimatorSet)
            {
                Animator aanimator[] = ((AnimatorSet)animator).getChildAnimations().toArray(new Animator[0]);
                int j = aanimator.length;
                for(int i = 0; i < j; i++)
                {
                    Animator animator1 = aanimator[i];
                    if(animator1 instanceof ValueAnimator)
                    {
                        filterAlphaAndTranslation((ValueAnimator)animator1);
                    } else
                    if(animator1 instanceof AnimatorSet)
                        stripAlphaAndTranslation(animator1);
                }

            } else
            if(animator instanceof ValueAnimator)
                filterAlphaAndTranslation((ValueAnimator)animator);
        }

        /**
         * Rebuilds the holder array without the alpha and translationX entries and hands it back
         * to the animator. An animator that held only those two properties ends up with an empty
         * value array.
         */
        public static void filterAlphaAndTranslation(ValueAnimator valueanimator)
        {
            ArrayList<PropertyValuesHolder> arraylist = new ArrayList<>();
            PropertyValuesHolder apropertyvaluesholder[] = valueanimator.getValues();
            int j = apropertyvaluesholder.length;
            for(int i = 0; i < j; i++)
            {
                PropertyValuesHolder propertyvaluesholder = apropertyvaluesholder[i];
                if(!propertyvaluesholder.getPropertyName().equals(View.ALPHA.getName()) && !propertyvaluesholder.getPropertyName().equals(View.TRANSLATION_X.getName()))
                    arraylist.add(propertyvaluesholder);
            }

            valueanimator.setValues((PropertyValuesHolder[])arraylist.toArray(new PropertyValuesHolder[0]));
        }

        /**
         * Fades a snapshot from opaque (255) to fully transparent (0). A DrawableAlphaUpdater
         * built on the drawable and the list is attached, so it receives every frame.
         */
        public static ObjectAnimator createAlphaAnimator(BitmapDrawable bitmapdrawable, ExtendedListView extendedlistview)
        {
            ObjectAnimator animator = ObjectAnimator.ofObject(bitmapdrawable, "alpha", INT_EVALUATOR,
                    Integer.valueOf(255), Integer.valueOf(0));
            animator.addUpdateListener(new DrawableAlphaUpdater(bitmapdrawable, extendedlistview));
            return animator;
        }

        /**
         * Animates the drawable's bounds from rect to rect1 through RECT_EVALUATOR. A
         * RectInvalidateUpdater built on the list is attached as the update listener.
         */
        public static ObjectAnimator createBoundsAnimator(ExtendedListView extendedlistview, BitmapDrawable bitmapdrawable, Rect rect, Rect rect1)
        {
            ObjectAnimator animator = ObjectAnimator.ofObject(bitmapdrawable, "bounds", RECT_EVALUATOR, rect, rect1);
            animator.addUpdateListener(new RectInvalidateUpdater(extendedlistview));
            return animator;
        }

        /**
         * headerOffset holds the adapter position shown by child 0, so this is true when position
         * 0 is the first child.
         */
        public boolean isFirstChild()
        {
            return headerOffset == 0;
        }

        /**
         * True when the last child shows the last adapter position: with headerOffset 3, 5
         * children and 8 items, 3 + 5 == 8.
         */
        public boolean isLastChild()
        {
            int offset = headerOffset;
            return listView.getChildCount() + offset == listView.adapter.getCount();
        }

        /**
         * Places a measured child bottom-aligned above the bottom padding and the horizontal
         * scrollbar height. With axis true, left is the child's left edge (used when filling
         * rightward); with false it is the right edge (used when filling leftward). A 100-wide
         * child at 300 spans 300..400 with true and 200..300 with false.
         */
        public void layoutChild(View view, int left, boolean axis)
        {
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            int childLeft = axis ? left : left - width;
            int childRight = axis ? left + width : left;
            int verticalEnd = listView.getMeasuredHeight() - bounds.bottom - ExtendedListView.getScrollbarHeightForFling(listView);
            view.layout(childLeft, verticalEnd - height, childRight, verticalEnd);
        }

        /**
         * Prepares the animation of a change at pos. It records each child's current bounds keyed
         * by adapter item id and, for dir true, snapshots children into leave and enter maps, then
         * registers a ListPreDrawAnimator on the view tree observer. For dir false the recorded
         * bounds are shifted by one slot and one extra neighbour view is built.
         */
        public final void animateItemChange(final int pos, boolean dir) {
            HashMap<Long, Rect> targetToPos = new HashMap<>();
            HashMap<Long, BitmapDrawable> viewLeaveAnimatables = new HashMap<>(),
                viewEnterAnimatables = new HashMap<>();
            final int count = listView.getChildCount();
            // Set before the new layout runs. While it is true, onScroll does not apply selection
            // visibility and setSelection ignores requests.
            dataValid = true;
            final boolean last = isLastChild();
            for(int index = 0; index < count; index++) {
                View view = listView.getChildAt(index);
                final int viewPos = getPosition(index);
                final long itemId = listView.adapter.getItemId(viewPos);
                final Rect animTarget = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                // Without dir, each target is moved one slot (child width plus spacing, e.g. 100 +
                // 10 = 110). Items for which getDistance(viewPos, pos) <= 0 move right when the
                // row ends at the last item, the others move left when it does not, and everything
                // else keeps its rect.
                if(!dir) {
                    boolean before = getDistance(viewPos, pos) <= 0;
                    animTarget.offset((last && before) ? view.getWidth() + firstPosition : ((!last && !before) ? -view.getWidth() - firstPosition : 0), 0);
                }
                targetToPos.put(itemId, animTarget);
                // With dir true, children before the change point are snapshotted as leaving and
                // the rest as entering. getDistance is overridden in the reversed strategy, so
                // "before" follows the on-screen order there too.
                if(dir) {
                    if(getDistance(viewPos, pos) < 0)
                        viewLeaveAnimatables.put(itemId, snapshotView(view));
                    else
                        viewEnterAnimatables.put(itemId, snapshotView(view));
                }
            }
            // For a shift, one extra view outside the visible row comes from the adapter and is
            // laid out one slot past the outermost recorded rect, so there is something to slide
            // into the gap. When the row ends at the last item it is the neighbour before the
            // first child; otherwise it is the one after the last child.
            if(!dir) {
                int firstVisible = headerOffset;
                int startPos = getAdjacentPosition(firstVisible, true);
                if(last && startPos != -1) {
                    final long itemId = listView.adapter.getItemId(startPos);
                    View view = ExtendedListView.obtainAndAddView(listView, startPos, true);
                    // Copies the first child's recorded rect so that offsetting the copy leaves
                    // that child's map entry unchanged.
                    Rect target = new Rect(targetToPos.get(listView.adapter.getItemId(firstVisible)));
                    target.offset(-view.getMeasuredWidth() - firstPosition, 0);
                    view.layout(target.left, target.top, target.right, target.bottom);
                    viewLeaveAnimatables.put(itemId, snapshotView(view));
                    targetToPos.put(itemId, target);
                } else {
                    int lastVisible = getLastVisibleIndex();
                    int endPos = getAdjacentPosition(lastVisible, false);
                    if(!last && endPos != -1) {
                        final long itemId = listView.adapter.getItemId(endPos);
                        View view = ExtendedListView.obtainAndAddView(listView, endPos, true);
                        Rect target = new Rect(targetToPos.get(listView.adapter.getItemId(lastVisible)));
                        target.offset(view.getMeasuredWidth() + firstPosition, 0);
                        view.layout(target.left, target.top, target.right, target.bottom);
                        viewEnterAnimatables.put(itemId, snapshotView(view));
                        targetToPos.put(itemId, target);
                    }
                }
            }
            // The pre-draw listener receives the old bounds and snapshots keyed by item id
            // together with the change position; reset is true only when appearConfig.mode is 2.
            final ViewTreeObserver obs = listView.getViewTreeObserver();
            boolean reset = listView.appearConfig.mode == 2;
            obs.addOnPreDrawListener(new ListPreDrawAnimator(this, obs, pos, targetToPos, reset, viewLeaveAnimatables, viewEnterAnimatables));
        }

        /**
         * Recycles children that have moved fully beyond a padded edge plus one childWidth of
         * slack, then detaches them in one call. With start true it scans from index 0 while a
         * child's right edge lies left of bounds.left - childWidth; otherwise it scans from the
         * last index while a child's left edge lies beyond the right bound plus childWidth. With
         * fillEnabled off it returns at once and every child stays attached.
         */
        public final void detachOffscreenViews(final boolean start) {
            ExtendedListView host = listView;
            if(!host.fillEnabled)
                return;
            int count = host.getChildCount();
            // On the trailing side the loop walks downward, so firstDetached ends at the lowest
            // detached index and the detached run reaches contiguously to the last child.
            int firstDetached = 0;
            int detached;
            if(start) {
                final int bound = bounds.left;
                detached = 0;
                for(int i = 0; i < count; i++) {
                    View child = listView.getChildAt(i);
                    if(child.getRight() >= bound - childWidth)
                        break;
                    detached++;
                    listView.recycleView(child, getPosition(i));
                }
            } else {
                final int bound = listView.getWidth() - bounds.right;
                detached = 0;
                for(int i = count - 1; i >= 0; i--) {
                    View child = listView.getChildAt(i);
                    if(child.getLeft() <= childWidth + bound)
                        break;
                    detached++;
                    listView.recycleView(child, getPosition(i));
                    firstDetached = i;
                }
            }
            ExtendedListView.detachViewsFromParentAt(listView, firstDetached, detached);
            // Removing children from the front changes which position child 0 shows, so the offset
            // moves by the detached count. The reversed strategy overrides shiftOffset to
            // subtract, because its positions fall from left to right.
            if(start)
                shiftOffset(detached);
        }

        /**
         * True only when the whole adapter is on screen (first and last item both shown) and pos
         * is the last child index.
         */
        public boolean isAfterFirst(int pos) {
            return isFirstChild() && isLastChild() && pos == listView.getChildCount() - 1;
        }

        /**
         * Like isAfterFirst, but pos has to equal the child count, one past the last index.
         */
        public boolean isAfterLast(int pos) {
            return isFirstChild() && isLastChild() && pos == listView.getChildCount();
        }

        public void shiftOffset(int shift)
        {
            headerOffset += shift;
        }

        /**
         * Rebuilds the row after all children were removed: the item at position is laid out
         * first, then the row is filled leftward and rightward from it. Without a pending anchor
         * the left edge is chosen so that the row hugs the start when the item's natural slot sits
         * left of centre among the first columns (or when there are fewer items than columns),
         * hugs the end near the last items, and centres the item otherwise. The chosen edge is
         * saved in scrollMode.
         */
        @Override
        public void onScroll(int position)
        {
            headerOffset = position;
            final View view = ExtendedListView.obtainAndAddView(listView, position, true);
            int left;
            if(hasPendingAnchor) {
                left = scrollMode;
                hasPendingAnchor = false;
            } else {
                int measuredWidth = listView.getMeasuredWidth();
                Rect padding = bounds;
                int listWidth = measuredWidth - padding.left - padding.right;
                int columns = getHeaderHeight();
                int elementWidth = view.getMeasuredWidth() + firstPosition;
                int count = listView.adapter.getCount();
                int listLeft = bounds.left;
                left = position * elementWidth + listLeft;
                int halfWidth = listWidth / 2;
                int center = halfWidth + listLeft;
                // Example: width 1000, no padding, template 190 wide, spacing 10, giving
                // elementWidth 200, 5 columns and 10 items. Position 1 gives left 200, and 400 <
                // 600 keeps it at the start. Position 8 fails that test, then gets 10 + 1000 - 2 *
                // 200 = 610, which is past 400, so the row ends flush at the right. Position 5
                // fails both tests and is centred at 500 - 95 = 405.
                if(position < columns && left + elementWidth < elementWidth / 2 + center || count < columns) {
                    scrollMode = left;
                } else {
                    left = firstPosition + (listLeft + listWidth - (count - position) * elementWidth);
                    if(position > count - columns && left > center - elementWidth / 2) {
                        scrollMode = left;
                    } else {
                        left = halfWidth - view.getMeasuredWidth() / 2;
                        scrollMode = left;
                    }
                }
            }
            layoutChild(view, left, true);
            ExtendedListView host = listView;
            // Selection visibility is applied only on a plain layout; while a pending change
            // animation keeps dataValid set, the view is left as it is.
            if(host.selectionAnimationEnabled && !dataValid)
                host.selectionAnimator.applyVisibility(view, 1);
            fillLeadingEdge();
            fillTrailingEdge();
        }

        /**
         * Returns the pixel distance for a fling of position slots: one template width plus
         * spacing per slot, positive for dir -1 and negative otherwise. For example, 3 slots of
         * 200 with dir 1 give -600. The view argument only matters in the centered override.
         */
        @Override
        public int measureChild(View view, int position, int dir)
        {
            int steps = (dir == -1 ? 1 : -1) * position;
            return (measureHeader(maxDistance).getMeasuredWidth() + firstPosition) * steps;
        }

        /**
         * Computes the pixel distance that brings position to into place, starting from the child
         * now showing from. Whole slots (|from - to| times template width plus spacing, signed by
         * the direction) are added to a correction that either centres the target mid-list, aligns
         * it with the start padding near the start, or aligns the row with the right edge near the
         * end.
         */
        @Override
        public int startScroll(int from, int to)
        {
            View rec = getChildAtPosition(from);
            int targetX = rec.getLeft();
            int viewCenterX = rec.getWidth() / 2 + targetX;
            int width = listView.getWidth();
            int countItems = listView.adapter.getCount();
            int centerX = width / 2;
            int columns = getHeaderHeight();
            int navFaktor = to < from ? -1 : 1;
            float halfColumns = columns * 0.5F;
            // With 5 columns halfColumns is 2.5, so targets 0 and 1 count as near the start; with
            // 10 items, targets at or beyond 7.5, that is 8 and 9, count as near the end. When the
            // items do not fill the columns, every target counts as near the start.
            boolean nearStart = to + 1 < halfColumns || countItems < columns;
            int distanceFromPlace;
            if(!nearStart && !(to >= countItems - halfColumns)) {
                distanceFromPlace = (centerX - viewCenterX) * navFaktor;
            } else if(nearStart) {
                distanceFromPlace = ((rec.getMeasuredWidth() + firstPosition) * to + bounds.left - rec.getLeft()) * navFaktor;
            } else {
                // When from equals to, navFaktor would be 1, so -1 is forced instead. The same
                // sign is reused for steps, which is 0 in that case.
                int endFaktor = to != from ? navFaktor : -1;
                int remaining = countItems - 1 - to;
                distanceFromPlace = ((rec.getMeasuredWidth() + firstPosition) * remaining + firstPosition - (listView.getRight() - rec.getRight())) * endFaktor;
                navFaktor = endFaktor;
            }
            int steps = Math.abs(from - to) * navFaktor;
            return (measureHeader(maxDistance).getMeasuredWidth() + firstPosition) * steps + distanceFromPlace;
        }

        /**
         * Number of template-sized columns needed to fill the list width.
         */
        @Override
        public final int getHeaderHeight()
        {
            int measuredWidth = listView.getMeasuredWidth();
            Rect padding = bounds;
            int width = measuredWidth - padding.left - padding.right;
            int templateWidth = measureHeader(maxDistance).getMeasuredWidth();
            int columns = 0;
            int listSpaceTaken = 0;
            // Counts at least one column even for a zero width. A width of 1000 with 200-wide
            // slots gives 5, and 1001 gives 6, because a partial slot counts as a column.
            do {
                columns++;
                listSpaceTaken += firstPosition + templateWidth;
            } while(listSpaceTaken < width);
            return columns;
        }

        /**
         * Passes the current overscroll amount pendingTarget as scrollX and 0 as the range, so
         * overScrollBy clamps the overscroll to plus or minus maxOverScrollDistance and
         * onOverScrolled moves the children.
         */
        @Override
        public final boolean scrollBy(int distance)
        {
            ExtendedListView host = listView;
            return host.overScrollBy(distance, 0, pendingTarget, 0, 0, 0, host.maxOverScrollDistance, 0, false);
        }

        /**
         * Remembers a child's left edge as the anchor for the next onScroll, so a relayout keeps
         * that item where it is. null drops the anchor and lets onScroll compute a fresh
         * placement.
         */
        @Override
        public final void recycleChild(final View child) {
            if(child != null) {
                scrollMode = child.getLeft();
                hasPendingAnchor = true;
            } else
                hasPendingAnchor = false;
        }

        /**
         * Moves the children by distance when the row is not at an edge, and returns false. When
         * the move would pass an edge, it stores the part already beyond it in pendingTarget and
         * returns true, so the caller sends the move to scrollBy as overscroll. It also returns
         * true with no children. After a move, offscreen children are recycled, the opened side is
         * filled from the edge child held before the move, and the scrap views are removed from
         * the hierarchy.
         */
        @Override
        public final boolean canScrollBy(final int distance) {
            if(distance == 0)
                return false;
            AnimationUtils.currentAnimationTimeMillis();
            final int count = listView.getChildCount();
            if(count == 0)
                return true;
            final View first = listView.getChildAt(0);
            final View last = listView.getChildAt(count - 1);
            final int scrollDelta = getScrollDelta(distance);
            if(scrollDelta != 0) {
                // Example: first child at 30, left bound 0 and distance 20 give a delta of 50 and
                // a pendingTarget of 30, the part already past the edge; scrollBy then adds the
                // 20.
                pendingTarget = scrollDelta - distance;
                return true;
            }
            if(pendingTarget != 0)
                pendingTarget = 0;
            boolean start = distance < 0;
            ExtendedListView host = listView;
            // inLayout makes requestLayout and forceLayout drop out while children are offset and
            // added, so those calls do not schedule a rebuild. It is restored only if this call
            // was the one that set it.
            boolean inLayout = host.inLayout;
            if(!inLayout)
                host.inLayout = true;
            for(int i = host.getChildCount() - 1; i >= 0; i--) {
                host.getChildAt(i).offsetLeftAndRight(distance);
            }

            // Read before detaching, because detaching leading children shifts headerOffset, while
            // the fill has to continue from the positions the saved edge children had.
            int headerOffset = this.headerOffset;
            detachOffscreenViews(start);

            // Moving left (distance < 0) opens space at the right, so filling continues after the
            // old last child; moving right fills before the old first child.
            if(start)
                fillTrailingFrom(last, headerOffset, count);
            else
                fillLeadingFrom(first, headerOffset);
            // Recycled views leave the hierarchy here but stay in scrapViews, so later
            // obtainAndAddView calls can hand them to the adapter as convert views.
            for(View view : listView.scrapViews)
                listView.removeDetachedView(view, false);

            // scrollMode follows child 0's left edge, giving onScroll a current anchor.
            if(listView.getChildAt(0) != null)
                scrollMode = listView.getChildAt(0).getLeft();
            // Signals a scroll through onScrollChanged even though the view's own scroll position
            // stays 0.
            ExtendedListView.notifyScrollChanged(listView);
            if(!inLayout)
                listView.inLayout = false;
            listView.invalidate();
            return false;
        }

        /**
         * Returns how far a scroll by the given distance would move past the list edges, 0 if it stays within.
         */
        public int getScrollDelta(final int distance)
        {
            final int count = listView.getChildCount();
            final View c = listView.getChildAt(0);
            final View d = listView.getChildAt(count - 1);
            final int listLeft = c.getLeft();
            final int listRight = d.getRight();
            final boolean first = isFirstChild();
            final boolean last = isLastChild();
            int left = bounds.left;
            int right = listView.getWidth() - bounds.right;
            // When every item is on screen, the right bound is pulled in to the row's width
            // measured from the left bound, so a short row counts as at its end while it sits
            // flush with the start.
            if(first && last)
                right = Math.min(right, d.getRight() - c.getLeft() + left);
            // truncStart needs position 0 to be shown, its left edge at or right of the left
            // bound, and a rightward move (or a pending overscroll that stays rightward with it);
            // truncEnd mirrors this at the right bound. When neither holds, the move fits and 0 is
            // returned.
            final boolean truncStart = first && listLeft >= left && (distance > 0 || pendingTarget + distance > 0);
            final boolean truncEnd = last && listRight <= right && (distance < 0 || pendingTarget + distance < 0);
            if(!truncStart && !truncEnd)
                return 0;
            // Returns the overshoot after the move: a first child at 5 with left bound 0 and
            // distance 10 gives 15.
            return truncStart ? (listLeft + distance) - left : (listRight + distance) - right;
        }

        /**
         * Fills leftward from child 0. With no children it starts at the right padding edge with
         * position 0, so only position 0 can be placed.
         */
        public void fillLeadingEdge() {
            final View childLeading = listView.getChildAt(0);
            int left, spacing;
            int pos = 0;
            if(childLeading != null) {
                pos = headerOffset - 1;
                left = childLeading.getLeft();
                spacing = firstPosition;
            } else {
                left = listView.getWidth();
                spacing = bounds.right;
            }
            fillLeft(left - spacing, pos);
        }

        /**
         * Continues leftward from ref, one spacing before its left edge, with the position before
         * backPos.
         */
        public void fillLeadingFrom(final View ref, final int backPos) {
            fillLeft(ref.getLeft() - firstPosition, backPos - 1);
        }

        /**
         * Walks positions downward and places each view with its right edge at left, until left
         * passes the left padding or position 0 is done; with fillEnabled off, every remaining
         * position is built. A slot lying entirely beyond the right padding edge gets no view and
         * only moves left by one template slot. Since views are added at index 0, headerOffset
         * follows each placed position.
         */
        public final void fillLeft(int left, int pos)
        {
            int bound = bounds.left;
            for(; (!listView.fillEnabled || left > bound) && pos >= 0; pos--) {
                if(left - measureHeader(maxDistance).getMeasuredWidth() - firstPosition < listView.getWidth() - bounds.right) {
                    final View child = ExtendedListView.obtainAndAddView(listView, pos, false);
                    if(listView.selectionAnimationEnabled)
                        ExtendedListView.startItemAnimation(listView, pos, child);
                    layoutChild(child, left, false);
                    left = child.getLeft() - firstPosition;
                    headerOffset = pos;
                } else {
                    left -= measureHeader(maxDistance).getMeasuredWidth() + firstPosition;
                }
            }
        }

        /**
         * Fills rightward after the last child. With an empty list it starts at the left padding
         * with position 0 and resets headerOffset to 0.
         */
        public void fillTrailingEdge() {
            int childCount = listView.getChildCount();
            View childTail = listView.getChildAt(childCount - 1);
            int pos;
            int right;
            if(childTail != null) {
                pos = headerOffset + childCount;
                right = childTail.getRight() + firstPosition;
            } else {
                pos = 0;
                headerOffset = 0;
                right = bounds.left;
            }
            fillRight(right, pos);
        }

        /**
         * Continues rightward from ref, one spacing after its right edge, at the position count
         * places after backPos.
         */
        public void fillTrailingFrom(final View ref, final int backPos, final int count) {
            fillRight(ref.getRight() + firstPosition, backPos + count);
        }

        /**
         * Mirror of fillLeft walking positions upward: views are appended and laid out from right,
         * and slots ending left of the left padding are skipped. Skipped positions get no child,
         * so headerOffset moves to the first position actually placed after a skip.
         */
        public final void fillRight(int right, int pos)
        {
            int rightBound = listView.getWidth() - bounds.right;
            int count = listView.adapter.getCount();
            // set when items left of the visible area were skipped
            boolean skipped = false;
            for(; (!listView.fillEnabled || right < rightBound) && pos < count; pos++) {
                if(measureHeader(maxDistance).getMeasuredWidth() + right + firstPosition > bounds.left) {
                    final View child = ExtendedListView.obtainAndAddView(listView, pos, true);
                    if(listView.selectionAnimationEnabled)
                        ExtendedListView.startItemAnimation(listView, pos, child);
                    layoutChild(child, right, true);
                    right = child.getRight() + firstPosition;
                    if(skipped) {
                        headerOffset = pos;
                        skipped = false;
                    }
                } else {
                    right = measureHeader(maxDistance).getMeasuredWidth() + firstPosition + right;
                    skipped = true;
                }
            }
        }

        /**
         * Draws the view with its current transform matrix into an ARGB_8888 bitmap of its
         * measured size, and copies the view's alpha as 0..255 (alpha 0.5 gives 127). The drawable
         * gets no bounds here, so callers size it. A zero measured width or height makes
         * Bitmap.createBitmap throw.
         */
        public final BitmapDrawable snapshotView(final View view) {
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.setMatrix(view.getMatrix());
            view.draw(canvas);
            BitmapDrawable drawable = new BitmapDrawable(listView.getResources(), bitmap);
            drawable.setAlpha((int)(view.getAlpha() * 255.0F));
            return drawable;
        }

        /**
         * Adapter position of the last child: headerOffset 3 with 5 children gives 7.
         */
        public int getLastVisibleIndex() {
            int offset = headerOffset;
            return listView.getChildCount() + offset - 1;
        }

        /**
         * Measures a template item used for sizing the list.
         */
        public final View measureHeader(int heightSpec) {
            View header = focusedChild;
            // The cached template is reused while the height spec stays the same. A different
            // spec, or a cache cleared by onSizeChanged, measures a fresh view from the adapter.
            if(header == null || maxDistance != heightSpec) {
                int position;
                // Uses the first item after the heading views when one exists, so that the
                // template is an ordinary item.
                if(listView.adapter.getCount() > listView.getHeadingViewsCount())
                    position = listView.getHeadingViewsCount();
                else
                    position = 0;
                ExtendedListView host = listView;
                header = host.adapter.getView(position, null, host);
                ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
                if(layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(-2, -2);
                    header.setLayoutParams(layoutParams);
                }
                Rect padding = bounds;
                // The height follows the given spec minus the vertical padding. The width is the
                // fixed layout width with EXACTLY, or unconstrained (UNSPECIFIED) for
                // wrap_content, match_parent or 0.
                int childMeasureSpec = ViewGroup.getChildMeasureSpec(heightSpec, padding.top + padding.bottom, layoutParams.height);
                int width = layoutParams.width;
                header.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, 1073741824)
                        : View.MeasureSpec.makeMeasureSpec(0, 0), childMeasureSpec);
                ListAdapter adapter = listView.adapter;
                // A view of item type -2, the type recycleView also keeps out of scrap, is not
                // cached, so it is measured again on the next call.
                if((adapter != null ? adapter.getItemViewType(position) : -1) != -2)
                    focusedChild = header;
            }
            return header;
        }

        /**
         * dir true gives the position one lower, further left in this order, and false the one
         * higher; either gives -1 past the ends.
         */
        public int getAdjacentPosition(int position, final boolean dir) {
            if(dir)
                return position > 0 ? position - 1 : -1;
            int next = position + 1;
            return next < listView.adapter.getCount() ? next : -1;
        }

        /**
         * Signed offset in layout order, negative when from comes before to. The reversed strategy
         * returns to - from, so that the same sign means the same side on screen.
         */
        public int getDistance(int from, int to) {
            return from - to;
        }

        /**
         * 0 for left-to-right order; the reversed strategy returns 1.
         */
        public int getDirection() {
            return 0;
        }
    }

    /**
     * Lays positions out right to left, so the last adapter position is leftmost. Here
     * headerOffset is the position of child 0, the highest shown, and positions decrease as the
     * child index grows.
     */
    public static final class ReversedLayoutStrategy extends LayoutStrategy
    {
        public ReversedLayoutStrategy(ExtendedListView view)
        {
            super(view);
        }

        /**
         * Child 0 is leftmost, and it shows the last adapter position at the start of this order.
         */
        @Override
        public final boolean isFirstChild()
        {
            return headerOffset == listView.adapter.getCount() - 1;
        }

        /**
         * The rightmost child shows position 0 when headerOffset - (childCount - 1) is 0.
         */
        @Override
        public final boolean isLastChild()
        {
            return headerOffset == listView.getChildCount() - 1;
        }

        /**
         * Same placement as the base class: bottom-aligned above the scrollbar height, with direct
         * deciding whether left is the left or the right edge.
         */
        @Override
        public final void layoutChild(View view, int left, boolean direct)
        {
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            int childLeft = direct ? left : left - width;
            int childRight = direct ? left + width : left;
            int bottom = listView.getMeasuredHeight() - bounds.bottom - ExtendedListView.getScrollbarHeightForScroll(listView);
            view.layout(childLeft, bottom - height, childRight, bottom);
        }

        /**
         * Detaching n children at index 0 lowers the position of child 0 by n, since positions
         * fall from left to right here.
         */
        @Override
        public final void shiftOffset(final int shift)
        {
            headerOffset -= shift;
        }

        /**
         * Extends leftward with increasing positions. Each view is added at index 0 and becomes
         * the new headerOffset, until left passes the left padding or the last position is placed.
         * Unlike fillLeft, no slots are skipped.
         */
        public final void fillLeftReversed(int currentLeft, int position)
        {
            int leftBound = bounds.left;
            int count = listView.adapter.getCount();
            while(true) {
                ExtendedListView host = listView;
                if(host.fillEnabled && currentLeft <= leftBound || position >= count)
                    return;
                View child = ExtendedListView.obtainAndAddView(host, position, false);
                if(listView.selectionAnimationEnabled)
                    ExtendedListView.startItemAnimation(listView, position, child);
                layoutChild(child, currentLeft, false);
                currentLeft = child.getLeft() - firstPosition;
                headerOffset = position;
                position++;
            }
        }

        /**
         * Extends rightward with decreasing positions appended at the end, until the right padding
         * is reached or position 0 is placed. headerOffset stays unchanged because child 0 does
         * not change.
         */
        public final void fillRightReversed(int currentLeft, int position)
        {
            int rightBound = listView.getWidth() - bounds.right;
            while(true) {
                ExtendedListView host = listView;
                if(host.fillEnabled && currentLeft >= rightBound || position < 0)
                    return;
                View child = ExtendedListView.obtainAndAddView(host, position, true);
                if(listView.selectionAnimationEnabled)
                    ExtendedListView.startItemAnimation(listView, position, child);
                layoutChild(child, currentLeft, true);
                currentLeft = child.getRight() + firstPosition;
                position--;
            }
        }

        /**
         * Mirror of the base placement. Position p's natural slot counts back from the right edge,
         * p + 1 slots in. If that slot is still right of centre among the first columns, or all
         * items fit, the row hugs the right. Otherwise the slot counted from the left is tried for
         * the last columns, and the item is centred when neither fits. Example: width 1000 with
         * 200-wide slots gives position 1 a left of 610, which is right of 400, so it stays there.
         */
        @Override
        public final void onScroll(int position)
        {
            headerOffset = position;
            final View view = ExtendedListView.obtainAndAddView(listView, position, true);
            int left;
            if(hasPendingAnchor) {
                left = scrollMode;
                hasPendingAnchor = false;
            } else {
                int measuredWidth = listView.getMeasuredWidth();
                Rect padding = bounds;
                int listWidth = measuredWidth - padding.left - padding.right;
                int columns = getHeaderHeight();
                int elementWidth = view.getMeasuredWidth() + firstPosition;
                int count = listView.adapter.getCount();
                int listLeft = bounds.left;
                int halfWidth = listWidth / 2;
                int center = halfWidth + listLeft;
                left = listWidth + listLeft - (position + 1) * elementWidth + firstPosition;
                if(position < columns && left > center - elementWidth / 2 || count < columns) {
                    scrollMode = left;
                } else {
                    left = (listView.adapter.getCount() - position - 1) * elementWidth + listLeft;
                    if(position > count - columns && left + elementWidth < elementWidth / 2 + center) {
                        scrollMode = left;
                    } else {
                        left = halfWidth - view.getMeasuredWidth() / 2;
                        scrollMode = left;
                    }
                }
            }
            layoutChild(view, left, true);
            ExtendedListView host = listView;
            if(host.selectionAnimationEnabled && !dataValid)
                host.selectionAnimator.applyVisibility(view, 1);
            fillLeadingEdge();
            fillTrailingEdge();
        }

        /**
         * Inverse of getPosition: the child index is headerOffset - pos, or -1 for -1 or for a
         * position not on screen. headerOffset 7 and pos 5 give index 2.
         */
        @Override
        public final int getChildIndex(final int pos) {
            if(pos == -1)
                return -1;
            int index = headerOffset - pos;
            return index >= 0 && index < listView.getChildCount() ? index : -1;
        }

        @Override
        public final int measureChild(View view, int rCount, int dir)
        {
            int steps = (dir == -1 ? 1 : -1) * rCount;
            return (measureHeader(maxDistance).getMeasuredWidth() + firstPosition) * steps;
        }

        /**
         * Same correction logic as the base class, applied to this strategy's child lookup.
         */
        @Override
        public final int startScroll(int from, int to)
        {
            View rec = getChildAtPosition(from);
            int targetX = rec.getLeft();
            int viewCenterX = rec.getWidth() / 2 + targetX;
            int width = listView.getWidth();
            int countItems = listView.adapter.getCount();
            int centerX = width / 2;
            int columns = getHeaderHeight();
            int navFaktor = to < from ? -1 : 1;
            float halfColumns = columns * 0.5F;
            boolean nearStart = to + 1 < halfColumns || countItems < columns;
            int distanceFromPlace;
            if(!nearStart && !(to >= countItems - halfColumns)) {
                distanceFromPlace = (centerX - viewCenterX) * navFaktor;
            } else if(nearStart) {
                distanceFromPlace = ((rec.getMeasuredWidth() + firstPosition) * to + bounds.left - rec.getLeft()) * navFaktor;
            } else {
                int endFaktor = to != from ? navFaktor : -1;
                int remaining = countItems - 1 - to;
                distanceFromPlace = ((rec.getMeasuredWidth() + firstPosition) * remaining + firstPosition - (listView.getRight() - rec.getRight())) * endFaktor;
                navFaktor = endFaktor;
            }
            int steps = Math.abs(from - to) * navFaktor;
            return (measureHeader(maxDistance).getMeasuredWidth() + firstPosition) * steps + distanceFromPlace;
        }

        /**
         * finishTouchGesture picks this or getFirstPosition from the sign of the remaining
         * overscroll.
         */
        @Override
        public final int getLastPosition() {
            return listView.getAdapter().getCount() - 1;
        }

        /**
         * Maps a child index to its adapter position as headerOffset minus the index.
         */
        @Override
        public final int getPosition(final int childIndex) {
            if(childIndex == -1 && childIndex < 0 || childIndex > listView.getChildCount())
                return -1;
            return headerOffset - childIndex;
        }

        /**
         * When every item is on screen, the left bound is pushed right by the spare width, so a
         * short reversed row counts as at its start while it sits flush with the right padding.
         */
        @Override
        public final int getScrollDelta(int distance)
        {
            int count = listView.getChildCount();
            final View c = listView.getChildAt(0);
            final View d = listView.getChildAt(count - 1);
            final int listLeft = c.getLeft();
            final int listRight = d.getRight();
            boolean first = isFirstChild();
            boolean last = isLastChild();
            int left = bounds.left;
            int right = listView.getWidth() - bounds.right;
            if(first && last)
                left = Math.max(left, right - (d.getRight() - c.getLeft()));
            boolean truncStart = first && listLeft >= left && (distance > 0 || pendingTarget + distance > 0);
            boolean truncEnd = last && listRight <= right && (distance < 0 || pendingTarget + distance < 0);
            if(!truncStart && !truncEnd)
                return 0;
            return truncStart ? listLeft + distance - left : listRight + distance - right;
        }

        /**
         * Continues leftward with the position after child 0's. With no children it starts from
         * the right padding edge at position 0.
         */
        @Override
        public final void fillLeadingEdge()
        {
            View childLeading = listView.getChildAt(0);
            int leftEdge;
            int spacing;
            int backendPos = 0;
            if(childLeading != null) {
                backendPos = headerOffset + 1;
                leftEdge = childLeading.getLeft();
                spacing = firstPosition;
            } else {
                leftEdge = listView.getWidth();
                spacing = bounds.right;
            }
            fillLeftReversed(leftEdge - spacing, backendPos);
        }

        @Override
        public final void fillLeadingFrom(final View ref, final int backPos)
        {
            fillLeftReversed(ref.getLeft() - firstPosition, backPos + 1);
        }

        /**
         * Continues rightward with the position just below the last child's. An empty list starts
         * at the left padding with the last adapter position, which also becomes headerOffset.
         */
        @Override
        public final void fillTrailingEdge()
        {
            int childCount = listView.getChildCount();
            View childTail = listView.getChildAt(childCount - 1);
            int currentLeft;
            int pos;
            if(childTail != null) {
                pos = headerOffset - childCount;
                currentLeft = childTail.getRight() + firstPosition;
            } else {
                pos = listView.adapter.getCount() - 1;
                headerOffset = pos;
                currentLeft = bounds.left;
            }
            fillRightReversed(currentLeft, pos);
        }

        @Override
        public final void fillTrailingFrom(final View ref, final int backPos, final int count)
        {
            fillRightReversed(ref.getRight() + firstPosition, backPos - count);
        }

        /**
         * Position of the rightmost child, the lowest one shown: headerOffset 7 with 3 children
         * gives 5.
         */
        @Override
        public final int getLastVisibleIndex()
        {
            return headerOffset - listView.getChildCount() + 1;
        }

        /**
         * The directions are swapped: true gives the higher position, which lies further left in
         * this order.
         */
        @Override
        public final int getAdjacentPosition(int position, final boolean dir) {
            if(dir) {
                int next = position + 1;
                return next < listView.adapter.getCount() ? next : -1;
            }
            int previous = position - 1;
            return previous >= 0 ? previous : -1;
        }

        @Override
        public final int getDistance(int from, int to) {
            return to - from;
        }

        /**
         * Position 0; finishTouchGesture pairs it with getLastPosition.
         */
        @Override
        public final int getFirstPosition() {
            return 0;
        }

        @Override
        public final int getDirection() {
            return 1;
        }
    }

    /**
     * LayoutStrategy for centered Layout.
     * The selected position is laid out in the center of the list.
     */
    public static final class CenteredLayoutStrategy extends LayoutStrategy
    {
        /**
         * Inherits the base fill and edge logic; only placement, fling distance, edge limits and
         * the isAfter checks change.
         */
        public CenteredLayoutStrategy(final ExtendedListView listView) {
            super(listView);
        }

        /**
         * Places the item at position in the middle of the padded width without looking at a
         * pending anchor, then fills both sides. Width 1000 with 20 padding on each side and a
         * 190-wide item gives a left of 480 - 95 = 385.
         */
        @Override
        public final void onScroll(final int position)
        {
            headerOffset = position;
            final View view = ExtendedListView.obtainAndAddView(listView, position, true);
            int measuredWidth = listView.getMeasuredWidth();
            Rect padding = bounds;
            layoutChild(view, (measuredWidth - padding.left - padding.right) / 2 - view.getMeasuredWidth() / 2, true);
            ExtendedListView host = listView;
            if(host.selectionAnimationEnabled && !dataValid)
                host.selectionAnimator.applyVisibility(view, 1);
            fillLeadingEdge();
            fillTrailingEdge();
        }

        /**
         * The fling distance is the offset of the given view's centre from the list centre, plus
         * whole slots of that view's width and spacing signed by dir as in the base class. A view
         * centred 30 right of the list centre, flung 2 slots of 200 with dir -1, gives 30 + 400 =
         * 430.
         */
        @Override
        public final int measureChild(View view, int position, int dir)
        {
            int steps = (dir == -1 ? 1 : -1) * position;
            int distance = (view.getWidth() + firstPosition) * steps;
            return view.getRight() - view.getWidth() / 2 - ExtendedListView.getCenterXOf(listView) + distance;
        }

        /**
         * Whole slots from from to to, plus the offset that centres the current view. navFaktor is
         * the sign of from - to, and for from < to the offset is negated.
         */
        @Override
        public final int startScroll(int from, int to)
        {
            View rec = getChildAtPosition(from);
            int targetX = rec.getLeft();
            int elementCenter = rec.getWidth() / 2 + targetX;
            int center = listView.getWidth() / 2;
            int navFaktor = (int) Math.signum((float) from - to);
            int offset = center - elementCenter;
            int sideTarget = navFaktor < 0 ? offset * navFaktor : offset;
            int steps = to - from;
            return (measureHeader(maxDistance).getMeasuredWidth() + firstPosition) * steps + sideTarget;
        }

        /**
         * Edges are measured against the centre instead of the padding: the first item may not
         * move right of centred, and the last not left of centred. With centre 500 and a 200-wide
         * first child at 400, a rightward move of 10 returns 10.
         */
        @Override
        public final int getScrollDelta(int distance)
        {
            final int count = listView.getChildCount();
            final View c = listView.getChildAt(0);
            final View d = listView.getChildAt(count - 1);
            final int listLeft = c.getLeft();
            final int listRight = d.getRight();
            int center = ExtendedListView.getCenterXOf(listView);
            final boolean first = headerOffset == 0;
            final boolean last = headerOffset + count == listView.adapter.getCount();
            int left = center - c.getWidth() / 2;
            int right = d.getWidth() / 2 + center;
            final boolean truncStart = first && listLeft >= left && (distance > 0 || pendingTarget + distance > 0);
            final boolean truncEnd = last && listRight <= right && (distance < 0 || pendingTarget + distance < 0);
            if(!truncStart && !truncEnd)
                return 0;
            return truncStart ? listLeft + distance - left : listRight + distance - right;
        }

        /**
         * A centred row never treats a position as after the first or after the last item.
         */
        @Override
        public final boolean isAfterFirst(final int pos)
        {
            return false;
        }

        @Override
        public final boolean isAfterLast(final int pos)
        {
            return false;
        }
    }

    /**
     * Views recycled by recycleView. obtainAndAddView hands the first one to the adapter as a
     * convert view. onLayout empties the list, while the scroll paths only remove the views from
     * the hierarchy.
     */
    public final ArrayList<View> scrapViews = new ArrayList<>();
    /**
     * Set when a touch-down stopped a running fling. The following tap and long press are then
     * ignored, and finishTouchGesture resets the next selection to the previous one.
     */
    public boolean tapSuppressed;
    /**
     * Set when the view becomes shown. It makes onLayout rebuild instead of just remeasuring the
     * children, and every onLayout clears it at its end.
     */
    public boolean visibilityChanged;
    /**
     * Adapter position under the last accepted touch-down, or -1 once a gesture has finished;
     * taps, long presses and flings act on it.
     */
    public int motionPosition;
    public ListFlingRunnable flingRunnable;
    public VisibilityAnimationManager selectionAnimator;
    public ListPositionTracker positionTracker;
    public DataChangeAnimationListener dataChangeListener;
    /**
     * 1 or -1 from the sign of the latest drag movement (a positive x delta gives 1), and 0 once a
     * touch went vertical. setSelectedPositionInAdapterWrapper also sets it from the direction of
     * the scroll it starts.
     */
    public int scrollDirection;
    /**
     * The x position where a direction reversal began. onDrag adopts the new direction only after
     * the finger has moved more than the touch slop from here.
     */
    public float dragStartX;
    public Rect touchRect;
    public ListAdapter adapter;
    /**
     * Set by adapter notifications, setAdapter and state restore. It makes onLayout clamp the
     * selection and rebuild, keeps selection changes off the smooth scroll path, and is cleared at
     * the end of onLayout.
     */
    public boolean dataChanged;
    /**
     * previousSelectedPosition keeps the last valid selection while selectedPosition is -1 during
     * a drag or scroll. nextSelectedPosition is what the next layout places or what a running
     * scroll heads for.
     */
    public int previousSelectedPosition;
    public int selectedPosition;
    public int nextSelectedPosition;
    /**
     * The same Rect instance is shared with the strategy's bounds, so setPadding updates both at
     * once.
     */
    public Rect paddingRect;
    /**
     * Guards against reentry into onLayout and, through canRequestLayout, drops requestLayout and
     * forceLayout while children are being rearranged.
     */
    public boolean inLayout = false;
    public ScrollConfig appearConfig = new ScrollConfig();

    /**
     * Timing of the animations that follow a data change: items moving to their new places, and
     * items appearing (mode 2 also slides an appearing item by one slot).
     */
    public static final class ChangeAnimationConfig
    {
        public int mode = 1;
        public int appearDelay = 0;
        public int appearDuration = 250;
        public Interpolator appearInterpolator = ExtendedListView.DEFAULT_INTERPOLATOR;
        public int moveStartDelay = 0;
        public int moveDuration = 400;
        public Interpolator moveInterpolator = ExtendedListView.DEFAULT_INTERPOLATOR;
    }

    public final ChangeAnimationConfig animationConfig = new ChangeAnimationConfig();
    public ScrollConfig disappearConfig = new ScrollConfig();
    /**
     * Adapter change listener, registered in setAdapter. onItemChangePrepared records the current
     * children as snapshots and bounds and queues pre-draw animators; onItemChanged updates the
     * selection and requests the layout.
     */
    public final ListObserver observer = new ListObserver() {

        // Set by onItemChangePrepared when the changed position or the one before it has a child.
        // onItemChanged then moves the selection to the change regardless of where it is.
        private boolean hasAnchor;

        @Override
        public final void onItemChanged(final ListObservable.ChangeType type, final int... positions)
        {
            // Positions arrive without the heading views, so the heading count is added to get
            // list positions; only the first entry is used here.
            final int adapterPosition = positions[0];
            final int position = getHeadingViewsCount() + adapterPosition;
            // A hidden list gets no animation, only a plain relayout.
            if(!isShown()) {
                onChanged();
                return;
            }
            final int childPosition = positionTracker.getChildIndex(position);
            // Ordinals 0 and 1 are the changes controlled by animateAppearing and
            // animateDisappearing, and 2 rebinds a single visible child in place. Any other
            // ordinal, or 0 or 1 with its animation off, falls back to onChanged.
            switch(type.ordinal()) {
                case 0:
                    if(animateAppearing) {
                        // The selection follows the change when it had a visible anchor or lies
                        // past half a screen of columns, rounded: with 5 columns, positions above
                        // 3 move it. Dropping the recycle anchor lets onScroll place the row
                        // afresh.
                        if(hasAnchor || position > (int)(positionTracker.getHeaderHeight() * 0.5F + 0.5F))
                            setSelectedPositionInt(position);
                        positionTracker.recycleChild(null);
                        onChanged();
                        return;
                    }
                    break;
                case 1:
                    if(animateDisappearing) {
                        if(hasAnchor || position > (int)(positionTracker.getHeaderHeight() * 0.5F + 0.5F))
                            setSelectedPositionInt(Math.min(position, adapter.getCount() - 1));
                        positionTracker.recycleChild(null);
                        onChanged();
                        return;
                    }
                    break;
                case 2:
                    // A change that is off screen returns without any layout request.
                    if(childPosition != -1) {
                        final View oldView = getChildAt(childPosition);
                        final View newView = adapter.getView(position, oldView, ExtendedListView.this);
                        replaceChildView(ExtendedListView.this, childPosition, newView);
                        dataChanged = true;
                        ExtendedListView.this.requestLayout();
                        ExtendedListView.this.invalidate();
                    }
                    return;
                default:
                    break;
            }
            onChanged();
        }

        @Override
        public final void onItemChangePrepared(final ListObservable.ChangeType changeType, final int... positions)
        {
            if(!isShown())
                return;
            final int position = positions[0] + getHeadingViewsCount();
            hasAnchor = positionTracker.getChildIndex(position) != -1 || positionTracker.getChildIndex(position - 1) != -1;
            int ordinal = changeType.ordinal();
            if(ordinal == 0) {
                if(!animateAppearing)
                    return;
                // setEnabled(false) moves an idle touchState to 4, in which onInterceptTouchEvent
                // takes every event from the children and onTouchEvent ignores them.
                setEnabled(false);
                final LayoutStrategy tracker = (LayoutStrategy) positionTracker;
                // An insert next to a visible child animates the children shifting; otherwise a
                // ListScrollPreDrawListener receives the position and all the changed positions.
                if(tracker.getChildIndex(position) != -1 || tracker.getChildIndex(position - 1) != -1) {
                    tracker.animateItemChange(position, true);
                } else {
                    tracker.dataValid = true;
                    final ViewTreeObserver obs = tracker.listView.getViewTreeObserver();
                    obs.addOnPreDrawListener(new ListScrollPreDrawListener(tracker, obs, position, positions));
                }
            } else if(ordinal == 1) {
                if(!animateDisappearing)
                    return;
                setEnabled(false);
                final LayoutStrategy tracker = (LayoutStrategy) positionTracker;
                final View removed = tracker.getChildAtPosition(position);
                // Visible means the removed child overlaps the padded area at all; a child kept
                // only in the slack beyond the edges counts as offscreen.
                final boolean inViewArea = removed != null
                        && removed.getRight() >= tracker.bounds.left
                        && removed.getLeft() <= tracker.listView.getWidth() - tracker.bounds.right;
                if(inViewArea) {
                    HashMap<Long, Rect> targetToID = new HashMap<>();
                    HashMap<Long, BitmapDrawable> removeViews = new HashMap<>(),
                            noninsert = new HashMap<>();
                    final int childCount = tracker.listView.getChildCount();
                    HashSet<Long> placed = new HashSet<>();
                    // Collects the item ids of the given positions that are still within the
                    // adapter's count. Children with those ids are snapshotted as removed, and all
                    // others as staying.
                    for(int i = 0; i < positions.length; i++)
                        if(positions[i] < tracker.listView.getAdapter().getCount())
                            placed.add(tracker.listView.adapter.getItemId(positions[i]));

                    tracker.dataValid = true;
                    for(int i = 0; i < childCount; i++) {
                        View view = tracker.listView.getChildAt(i);
                        int viewPos = tracker.getPosition(i);
                        long itemID = tracker.listView.adapter.getItemId(viewPos);
                        final Rect animationTarget = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        targetToID.put(itemID, animationTarget);
                        if(placed.contains(itemID))
                            removeViews.put(itemID, tracker.snapshotView(view));
                        else
                            noninsert.put(itemID, tracker.snapshotView(view));
                    }
                    // The list's own left edge in its parent is handed to the listener as offset.
                    final int offset = tracker.listView.getLeft();
                    // Whether the removed item is the first or the last child is passed along to
                    // ItemAnimationPreDrawListener.
                    final boolean firstPos = position == tracker.headerOffset;
                    final boolean lastPos = position == tracker.getLastVisibleIndex();
                    final ViewTreeObserver obs = tracker.listView.getViewTreeObserver();
                    obs.addOnPreDrawListener(new ItemAnimationPreDrawListener(tracker, obs, offset, targetToID, firstPos, position, lastPos, removeViews, noninsert));
                } else {
                    // Offscreen removal: each changed position gets a view from the adapter, added
                    // as a child by obtainAndAddView, laid out at the origin and snapshotted,
                    // keyed by position.
                    tracker.dataValid = true;
                    HashMap<Integer, BitmapDrawable> itemViews = new HashMap<>();
                    for(int i = 0; i < positions.length; i++) {
                        View view = ExtendedListView.obtainAndAddView(tracker.listView, positions[i], true);
                        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        itemViews.put(positions[i], tracker.snapshotView(view));
                    }
                    final ViewTreeObserver obs = tracker.listView.getViewTreeObserver();
                    final int offset = tracker.listView.getLeft();
                    obs.addOnPreDrawListener(new LayoutAnimationPreDrawListener(tracker, obs, offset, itemViews, position));
                }
            }
        }

        // The flag is set under the list's monitor, and invalidation and layout are requested
        // outside it. The layout request is dropped while canRequestLayout is false, for example
        // during a fling.
        @Override
        public final void onChanged()
        {
            synchronized(ExtendedListView.this) {
                dataChanged = true;
            }
            ExtendedListView.this.invalidate();
            ExtendedListView.this.requestLayout();
        }

        // Removes every child and requests a redraw and a layout.
        @Override
        public final void onInvalidated()
        {
            ExtendedListView.this.removeAllViewsInLayout();
            ExtendedListView.this.invalidate();
            ExtendedListView.this.requestLayout();
            ExtendedListView.this.invalidate();
            ExtendedListView.this.requestLayout();
        }
    };
    /**
     * True during onLayout. startItemAnimation uses it to choose the visibility state of new
     * children, and canRequestLayout drops layout requests while it is set.
     */
    public boolean layingOut = false;
    /**
     * Action and time of the last event handleTouchEvent forwarded, so that an event arriving
     * through both onInterceptTouchEvent and onTouchEvent reaches the gesture manager only once.
     */
    public int lastTouchAction = Integer.MIN_VALUE;
    public long lastTouchTime = -2147483648L;
    /**
     * True between a detected direction reversal and the moment the drag passes the touch slop;
     * scrollDirection stays unchanged meanwhile.
     */
    public boolean directionLocked = false;
    /**
     * Fling end listener of this list; ListFlingRunnable reaches the list through outer.
     */
    public abstract class FlingCallback implements FlingEndListener {
        public final ExtendedListView outer = ExtendedListView.this;
    }

    /**
     * Runs when a fling or scroll finishes. It plays the selection animation on the view at
     * nextSelectedPosition unless one is already running, then makes that position the selection.
     */
    public FlingEndListener flingEndListener = new FlingCallback() {

        @Override
        public final void onFlingEnd()
        {
            if(selectionAnimationEnabled) {
                VisibilityAnimationManager manager = selectionAnimator;
                if(!(manager.animating && manager.animatorSet.isRunning()))
                    selectionAnimator.animateViews(true, positionTracker.listView, getViewAt(nextSelectedPosition), 250L);
            }
            // nextSelectedPosition already equals the target here, so the wrapper takes its direct
            // branch and selects without starting another scroll, unless that position is already
            // selected.
            ExtendedListView.setSelectedPositionFromWrapper(ExtendedListView.this, nextSelectedPosition);
        }

    };
    /**
     * Fling velocity limits in pixels per second, either from the system configuration or from
     * attributes scaled by density. maxOverScrollDistance is 100 dp, which is 200 px at density 2.
     */
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public int maxOverScrollDistance;
    /**
     * Selects CenteredLayoutStrategy and makes the drag end and touch finish logic snap to the
     * centred child.
     */
    public boolean layoutCentered;
    /**
     * With it off, the fill loops build views for every remaining position and offscreen children
     * are never detached.
     */
    public boolean fillEnabled;
    /**
     * When true, createLayoutStrategy returns a ReversedLayoutStrategy.
     */
    public boolean latourOrderInverse;
    /**
     * Lets setSelectedPositionInAdapterWrapper scroll to a new selection instead of jumping to it.
     */
    public boolean smoothSelection;
    /**
     * True while a selection animator provider is set; selectionAnimator is non-null exactly when
     * this is true.
     */
    public boolean selectionAnimationEnabled;
    /**
     * Both are copied into the ListFlingRunnable. minFlingDuration becomes its base duration, and
     * flingDistance is the slot count that a fling at maximum velocity travels.
     */
    public int minFlingDuration;
    public int flingDistance;
    /**
     * Kept here so that getOverScrollMode and overScrollBy use it: 0 always, 1 only when the
     * content scrolls, 2 never, following View's constants.
     */
    public int overScrollMode;
    /**
     * Gap between items in pixels. setLayoutStrategy copies it into the strategy as firstPosition,
     * so a change only takes effect with a new strategy.
     */
    public int itemSpacing;
    /**
     * When a data change leaves no selection, onLayout selects the first non-heading item instead
     * of position 0.
     */
    public boolean selectHeaderOnEmpty;
    /**
     * Filled from attributes. setAdapter wraps the adapter in a HeadingViewListAdapter whenever
     * either list exists.
     */
    public ArrayList<HeadingViewListAdapter.FixedViewInfo> headerViews;
    public ArrayList<HeadingViewListAdapter.FixedViewInfo> footerViews;
    /**
     * Caps the fling velocity in onDragEnd, relative to the velocity of the fling still running.
     */
    public boolean limitFling;
    /**
     * Initialized from the appear and disappear modes, then read by the observer to decide whether
     * to animate inserts and removals.
     */
    public boolean animateAppearing;
    public boolean animateDisappearing;
    /**
     * Receives every touch event through handleTouchEvent and dispatches it to the registered
     * BasicGestureHandler.
     */
    public final GestureManager gestureManager;
    public final int defaultScrollToPositionTime;
    /**
     * handleTouchEvent sets 1 on down and 0 on up or cancel; onDragStart sets 2 for a mostly
     * horizontal and 3 for a mostly vertical move; setEnabled(false) sets 4 when idle.
     * canRequestLayout allows layout only in 0 and 4.
     */
    public int touchState;

    /**
     * Reads the styled attributes, then builds the gesture handler and the layout strategy. The
     * strategy comes last because setLayoutStrategy copies itemSpacing, flingDistance,
     * maxFlingVelocity and minFlingDuration, which the attributes may have changed.
     */
    public ExtendedListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        // 100 dp rounded to whole pixels.
        maxOverScrollDistance = (int)(100.0F * density + 0.5F);
        layoutCentered = false;
        fillEnabled = true;
        latourOrderInverse = false;
        smoothSelection = true;
        selectionAnimationEnabled = false;
        minFlingDuration = 500;
        flingDistance = 3;
        final TypedArray arguments = context.obtainStyledAttributes(attrs, R.styleable.ExtendedListView, 0, 0);
        int index = arguments.getIndexCount();
        // Durations are gathered in locals and copied into the configs after the loop; -1 for the
        // fling durations means no attribute was given.
        int appearScrollDuration = 400,
                disappearScrollDuration = 400,
                appearFirstDuration = 250,
                disappearFirstDuration = 250,
                appearFlingDuration = -1,
                disappearFlingDuration = -1;
        try {
            for(int i = 0; i < index; i++)
            {
                int current = arguments.getIndex(i);
                switch(current) {
                case 1:
                    limitFling = arguments.getBoolean(current, limitFling);
                    break;

                case 3:
                    appearConfig.mode = arguments.getInt(current, appearConfig.mode);
                    break;

                case 4:
                    appearFirstDuration = arguments.getInt(current, appearFirstDuration);
                    break;

                case 5:
                    appearScrollDuration = arguments.getInt(current, appearScrollDuration);
                    break;

                case 6:
                    appearFlingDuration = arguments.getInt(current, appearFlingDuration);
                    break;

                case 7:
                    layoutCentered = arguments.getBoolean(current, layoutCentered);
                    break;

                case 8:
                    disappearConfig.mode = arguments.getInt(current, disappearConfig.mode);
                    break;

                case 9:
                    disappearFirstDuration = arguments.getInt(current, disappearFirstDuration);
                    break;

                case 10:
                    disappearScrollDuration = arguments.getInt(current, disappearScrollDuration);
                    break;

                case 11:
                    disappearFlingDuration = arguments.getInt(current, disappearFlingDuration);
                    break;

                case 12:
                    minFlingDuration = arguments.getInt(current, minFlingDuration);
                    break;

                // Both attributes name an array resource of layouts. Each layout is inflated with
                // this list as the parent for its layout params but is not attached, and it is
                // stored as a heading view (13) or a trailing view (24).
                case 13:
                case 24:
                {
                    TypedValue obj = new TypedValue();
                    arguments.getValue(current, obj);
                    LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService("layout_inflater");
                    if(obj.resourceId != -1) {
                        TypedArray typedarray = context.getResources().obtainTypedArray(obj.resourceId);
                        for(int j = 0; j < typedarray.length(); j++) {
                            typedarray.getValue(j, obj);
                            View splitter = layoutinflater.inflate(obj.resourceId, this, false);
                            if(current == 13) {
                                if(headerViews == null)
                                    headerViews = new ArrayList<>();
                                addHeadingOrTrailingView(splitter, headerViews);
                            } else {
                                if(footerViews == null)
                                    footerViews = new ArrayList<>();
                                addHeadingOrTrailingView(splitter, footerViews);
                            }
                        }

                        typedarray.recycle();
                    }
                }
                    break;

                case 14:
                    selectHeaderOnEmpty = arguments.getBoolean(current, selectHeaderOnEmpty);
                    break;

                case 15:
                {
                    TypedValue typedvalue = new TypedValue();
                    arguments.getValue(current, typedvalue);
                    // Only a dimension value (TypedValue type 5) sets itemSpacing, converted to
                    // pixels with the display metrics.
                    if(typedvalue.type == 6)
                        typedvalue.getFraction(1.0F, 1.0F);
                    else if(typedvalue.type == 4)
                        typedvalue.getFloat();
                    else if(typedvalue.type == 5)
                        itemSpacing = (int)typedvalue.getDimension(getResources().getDisplayMetrics());
                }
                    break;

                case 16:
                    latourOrderInverse = arguments.getBoolean(current, latourOrderInverse);
                    break;

                case 17:
                    flingDistance = arguments.getInt(current, flingDistance);
                    break;

                case 18:
                {
                    // A value of -1 keeps the system default; other values are multiplied by the
                    // density and rounded.
                    int j = arguments.getInteger(current, maxFlingVelocity);
                    if(j != -1)
                        maxFlingVelocity = (int)(j * density + 0.5F);
                }
                    break;

                case 19:
                {
                    int j = arguments.getInteger(current, minFlingVelocity);
                    if(j != -1)
                        minFlingVelocity = (int)(j * density + 0.5F);
                }
                    break;

                case 21:
                    // Falls back to 1 when the attribute has no integer value.
                    overScrollMode = arguments.getInt(current, 1);
                    break;

                case 22:
                    fillEnabled = arguments.getBoolean(current, fillEnabled);
                    break;

                case 23:
                    smoothSelection = arguments.getBoolean(current, smoothSelection);
                    break;

                default:
                    break;
                }
            }

            arguments.recycle();
            // A mode of 0 disables the matching change animation.
            animateAppearing = appearConfig.mode != 0;
            animateDisappearing = disappearConfig.mode != 0;
            appearConfig.firstDuration = appearFirstDuration;
            appearConfig.scrollDuration = appearScrollDuration;
            appearConfig.flingDuration = appearFlingDuration != -1 ? appearFlingDuration : appearScrollDuration;
            disappearConfig.firstDuration = disappearFirstDuration;
            disappearConfig.scrollDuration = disappearScrollDuration;
            disappearConfig.flingDuration = disappearFlingDuration != -1 ? disappearFlingDuration : disappearFirstDuration;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        setClickable(true);
        setWillNotDraw(false);
        setAlwaysDrawnWithCacheEnabled(false);
        setChildrenDrawingCacheEnabled(false);
        setPersistentDrawingCache(0);
        gestureManager = new GestureManager();
        BasicGestureHandler.Config gestureConfig = new BasicGestureHandler.Config(context);
        gestureConfig.setTrackDoubleTap(false);
        // Registers a single BasicGestureHandler that reports to this list, with double-tap
        // tracking turned off.
        gestureManager.registerGestureHandler(new BasicGestureHandler(this, context, 1, gestureConfig));
        setLayoutStrategy(createLayoutStrategy());
        defaultScrollToPositionTime = context.getResources()
                .getInteger(com.renreria.bamboopapertab.R.integer.list_view_default_scroll_to_position_time);
        touchState = 0;
    }

    /**
     * Static bridge that flingEndListener uses to reach the private selection method.
     */
    public static void setSelectedPositionFromWrapper(ExtendedListView listview, final int position)
    {
        listview.setSelectedPositionInAdapterWrapper(position);
    }

    /**
     * These static helpers expose protected or private members of the list to the nested
     * strategies and listeners, which hold the list as a separate reference.
     */
    public static int getScrollbarHeight(ExtendedListView listview)
    {
        return listview.getHorizontalScrollbarHeight();
    }

    /**
     * Centre of the padded area: width 1000 with padding 20 and 40 gives 470 + 20 = 490.
     */
    private int getCenterX()
    {
        int width = getWidth();
        Rect padding = paddingRect;
        int left = padding.left;
        return (width - left - padding.right) / 2 + left;
    }

    private int getCenterY()
    {
        int height = getHeight();
        Rect padding = paddingRect;
        int top = padding.top;
        return (height - top - padding.bottom) / 2 + top;
    }

    /**
     * Takes the oldest recycled view, or returns null so that the adapter creates a new one.
     */
    private View getScrappedView()
    {
        if(scrapViews.size() > 0)
            return scrapViews.remove(0);
        else
            return null;
    }

    public static void setMeasuredSize(ExtendedListView listview, final int w, final int h)
    {
        listview.setMeasuredDimension(w, h);
    }

    /**
     * Gets the view for position from the adapter with a recycled convert view, adds it at the end
     * (direction true) or at the front (false) without requesting layout, and measures it against
     * the stored specs. Adding at the front shifts every child index, so callers that prepend
     * update headerOffset themselves.
     */
    public static View obtainAndAddView(ExtendedListView listview, int position, boolean direction)
    {
        View child = listview.adapter.getView(position, listview.getScrappedView(), listview);
        ViewGroup.LayoutParams layoutparams = child.getLayoutParams();
        listview.addViewInLayout(child, direction ? -1 : 0, layoutparams == null ? new ViewGroup.LayoutParams(-2, -2) : layoutparams, true);
        listview.measureChildView(child);
        return child;
    }

    public static int getScrollbarHeightForFling(ExtendedListView listview)
    {
        return listview.getHorizontalScrollbarHeight();
    }

    /**
     * While a selection animation runs or during layout, a new child gets visibility state 2, or 1
     * if it is the item heading for selection; otherwise it gets state 4.
     */
    public static void startItemAnimation(ExtendedListView listview, int pos, View child)
    {
        if(listview.selectionAnimationEnabled) {
            VisibilityAnimationManager manager = listview.selectionAnimator;
            boolean animating = manager.animating && manager.animatorSet.isRunning();
            if(animating && pos != listview.nextSelectedPosition || listview.layingOut)
            {
                if(pos != listview.nextSelectedPosition)
                    listview.selectionAnimator.applyVisibility(child, 2);
                else
                    listview.selectionAnimator.applyVisibility(child, 1);
            } else {
                listview.selectionAnimator.applyVisibility(child, 4);
            }
        }
    }

    public static void detachViewsFromParentAt(ExtendedListView listview, int index, int count)
    {
        listview.detachViewsFromParent(index, count);
    }

    public static void notifyScrollChanged(ExtendedListView listview)
    {
        listview.onScrollChanged(0, 0, 0, 0);
    }

    public static int getScrollbarHeightForScroll(ExtendedListView listview)
    {
        return listview.getHorizontalScrollbarHeight();
    }

    public static int getCenterXOf(ExtendedListView listview)
    {
        return listview.getCenterX();
    }

    /**
     * Swaps the child at the given index without going through the blocked removal methods.
     */
    public static void replaceChildView(ExtendedListView listview, int index, View child)
    {
        listview.getChildAt(index);
        // The replacement is measured first so it has a size before the next layout. Passing false
        // lets the insertion request a layout, which canRequestLayout may still drop.
        listview.measureChildView(child);
        listview.superRemoveViewsInLayout(index, 1);
        listview.superAddViewInLayout(child, index, child.getLayoutParams(), false);
    }

    /**
     * Installs a strategy and a new ListFlingRunnable bound to it, so flingRunnable no longer
     * refers to the previous runnable. The padding is captured at this moment, and itemSpacing,
     * flingDistance, maxFlingVelocity and minFlingDuration are copied, so later changes to those
     * fields need a new strategy.
     */
    private void setLayoutStrategy(ListPositionTracker tracker)
    {
        positionTracker = tracker;
        tracker.bounds = paddingRect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        ListPositionTracker current = positionTracker;
        current.firstPosition = itemSpacing;
        ListFlingRunnable runnable = new ListFlingRunnable(current);
        flingRunnable = runnable;
        runnable.flingDistance = flingDistance;
        // The maximum fling velocity is stored as initialOffset; onDragEnd divides by it to turn a
        // velocity into a slot count.
        runnable.initialOffset = maxFlingVelocity;
        flingRunnable.minDuration = minFlingDuration;
    }

    /**
     * Changes the selection, either animated or at once. The smooth path needs a settled data set,
     * smoothSelection, a real position and a target not already pending. It disables touch, stops
     * a running fling, resets the selection animation, then posts a ListScrollRunnable for a
     * target already on screen, or a ListScrollStarter with the distance from startScroll.
     * Otherwise the position is selected at once, listeners are told, touch is re-enabled and a
     * layout is requested.
     */
    private void setSelectedPositionInAdapterWrapper(final int position)
    {
        if(selectedPosition == position)
            return;
        if(!dataChanged && smoothSelection && position != -1 && nextSelectedPosition != position) {
            setEnabled(false);
            ListFlingRunnable runnable = flingRunnable;
            // A running fling is removed from the message queue and finished before the new scroll
            // starts.
            if(!runnable.flingState.finished) {
                if(position == nextSelectedPosition)
                    return;
                runnable.positionTracker.listView.removeCallbacks(runnable);
                runnable.finish();
            } else if(layoutCentered) {
                final int selected = selectedPosition;
                if(position == selected) {
                    nextSelectedPosition = selected;
                    return;
                }
            }
            // Running selection animators are ended and cleared, and every child goes back to full
            // scale with no dimming. manager.host has to be a BookItemAnimatorFactory, or the cast
            // throws.
            if(selectionAnimationEnabled) {
                VisibilityAnimationManager manager = selectionAnimator;
                if(manager.animatorSet.isStarted())
                    manager.animatorSet.end();
                for(int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    ((BookItemAnimatorFactory) manager.host).applyScaleAndDimming(child, 1.0F, 1.0F);
                }
                if(manager.animatorSet.isStarted())
                    manager.animatorSet.end();
                manager.animators.clear();
                manager.viewAnimators.clear();
                manager.animating = false;
            }
            setNextSelectedPositionInt(position);
            // Chooses where the scroll starts: a target before the first child scrolls from that
            // child's position with direction 1, one after the last child scrolls from the last
            // child's position with direction -1. With children 4..8, target 2 gives
            // startScroll(4, 2) and target 11 gives startScroll(8, 11).
            int lastListPos = positionTracker.getPosition(getChildCount() - 1);
            ListPositionTracker tracker = positionTracker;
            int toStart = tracker.headerOffset;
            if(position < toStart) {
                scrollDirection = 1;
                lastListPos = toStart;
            } else {
                // A target between the first and the last child needs no startScroll;
                // ListScrollRunnable receives the position instead.
                if(position <= lastListPos) {
                    post(new ListScrollRunnable(this, position));
                    return;
                }
                scrollDirection = -1;
            }
            final int count = tracker.startScroll(lastListPos, position);
            post(new ListScrollStarter(this, count));
            // selectedPosition is -1 while the scroll runs, and previousSelectedPosition keeps the
            // old selection.
            setSelectedPositionInt(-1);
        } else {
            // bypass animation
            setSelectedPositionInt(position);
            setNextSelectedPositionInt(position);
            // Outside centered mode the newly selected view's left edge becomes the anchor, so the
            // next layout keeps it in place. After a data change the anchor is dropped instead.
            if(!layoutCentered)
                positionTracker.recycleChild(!dataChanged ? getSelectedView() : null);
            notifyItemSelected();
            if(smoothSelection && position != -1 && !isEnabled())
                setEnabled(true);
            requestLayout();
        }
    }

    /**
     * Stores the new position, keeping the old one in previousSelectedPosition only if it was
     * valid, then moves the selected state from selView to the view now at selectedPosition. The
     * old view also loses its focusability. The new view takes focus only when the list has focus
     * and the view has no focused descendant.
     */
    public final void setSelectedViewAndPosition(final View selView, final int position)
    {
        int current = selectedPosition;
        if(position != current) {
            if(current != -1)
                previousSelectedPosition = current;
            selectedPosition = position;
        }
        if(layoutCentered || selectedPosition != -1) {
            View view = getSelectedView();
            if(selView != null && selView != view) {
                selView.setSelected(false);
                selView.setFocusable(false);
                selView.setFocusableInTouchMode(false);
            }
            if(view != null) {
                view.setSelected(true);
                // With no previous view, postInvalidate makes sure the new selected state gets
                // drawn.
                if(selView == null)
                    view.postInvalidate();
                if(this.hasFocus() && (!(view instanceof ViewGroup) || ((ViewGroup)view).getFocusedChild() == null))
                    view.requestFocus();
            }
        }
    }

    /**
     * Every direct addition throws; children come only from the adapter through obtainAndAddView
     * and the private superAddViewInLayout.
     */
    @Override
    public final void addView(final View child)
    {
        throw new UnsupportedOperationException("Views cannot be added directly, try modifying the adapter");
    }

    /**
     * Scrollbar units are 100 per item: 100 per visible child, minus the hidden parts of the first
     * and the last child. Example: 5 children, the first 200 wide with 50 px left of 0, and the
     * last ending exactly at the padding, give 500 + (-50 * 100 / 200) = 475.
     */
    @Override
    public final int computeHorizontalScrollExtent()
    {
        LayoutStrategy tracker = (LayoutStrategy) positionTracker;
        int count = tracker.listView.getChildCount();
        int extent = 0;
        if(count > 0) {
            extent = 100 * count;
            View child = tracker.listView.getChildAt(0);
            int width = child.getWidth();
            if(width > 0) {
                int left = child.getLeft();
                if(tracker.headerOffset != 0 || left < 0)
                    extent += left * 100 / width;
            }
            child = tracker.listView.getChildAt(count - 1);
            width = child.getWidth();
            if(width > 0)
            {
                int right = child.getRight() - tracker.listView.getWidth() + tracker.bounds.right;
                if(tracker.headerOffset + count != tracker.listView.adapter.getCount() || right > 0)
                    extent -= (right * 100) / width;
            }
        }
        return extent;
    }

    /**
     * 100 units for each position before child 0, plus the hidden part of child 0, minus the
     * overscroll in item units, and never below 0. headerOffset 3 with child 0 at -50 and 200 wide
     * gives 300 + 25 = 325.
     */
    @Override
    public final int computeHorizontalScrollOffset()
    {
        LayoutStrategy tracker = (LayoutStrategy) positionTracker;
        int offset = tracker.headerOffset;
        int count = tracker.listView.getChildCount();
        if(offset >= 0 && count > 0) {
            View child = tracker.listView.getChildAt(0);
            int left = child.getLeft();
            int width = child.getWidth();
            if(width > 0) {
                // Converts pendingTarget to the 100-per-item scale as a fraction of the list width
                // times the item count: 100 px over a 1000 px list with 10 items gives 100 units.
                int scrollMovement = (int)((float)tracker.pendingTarget / tracker.listView.getWidth() * tracker.listView.adapter.getCount() * 100.0F);
                return Math.max(offset * 100 - (left * 100) / width - scrollMovement, 0);
            }
        }
        return 0;
    }

    /**
     * 100 per adapter item, widened by the overscroll magnitude in the same units, so the thumb
     * gets smaller while the list is overscrolled.
     */
    @Override
    public final int computeHorizontalScrollRange()
    {
        LayoutStrategy tracker = (LayoutStrategy) positionTracker;
        ListAdapter trackerAdapter = tracker.listView.adapter;
        int range = 0;
        if(trackerAdapter != null) {
            range = trackerAdapter.getCount() * 100;
            int pending = tracker.pendingTarget;
            if(pending != 0)
                range += Math.abs((int)((float)pending / tracker.listView.getWidth() * tracker.listView.adapter.getCount() * 100.0F));
        }
        return range;
    }

    /**
     * Vertical extent and range both equal the height, and the offset is 0, so vertical scrolling
     * never counts as possible in overScrollBy or onDragStart.
     */
    @Override
    public final int computeVerticalScrollExtent()
    {
        return positionTracker.listView.getHeight();
    }

    @Override
    public final int computeVerticalScrollOffset()
    {
        positionTracker.getClass();
        return 0;
    }

    @Override
    public final int computeVerticalScrollRange()
    {
        return positionTracker.listView.getHeight();
    }

    /**
     * Drawables paint at the bounds set on them, outside any child's bounds. Both lists are
     * iterated directly, so changing one while this runs throws ConcurrentModificationException.
     */
    @Override
    public final void dispatchDraw(final Canvas canvas)
    {
        LayoutStrategy tracker = (LayoutStrategy)positionTracker;
        if(tracker.leftDrawables.size() > 0)
        {
            final Iterator<BitmapDrawable> iter = tracker.leftDrawables.iterator();
            do
            {
                if(!iter.hasNext())
                    break;
                BitmapDrawable drawable = iter.next();
                drawable.draw(canvas);
            } while(true);
        }
        super.dispatchDraw(canvas);
        tracker = (LayoutStrategy)positionTracker;
        if(tracker.rightDrawables.size() > 0) {
            final Iterator<BitmapDrawable> iter = tracker.rightDrawables.iterator();
            do
            {
                if(!iter.hasNext())
                    break;
                BitmapDrawable drawable = iter.next();
                drawable.draw(canvas);
            } while(true);
        }
    }

    /**
     * Dropped while canRequestLayout is false, like requestLayout.
     */
    @Override
    public final void forceLayout()
    {
        if(canRequestLayout())
            super.forceLayout();
    }

    /**
     * Adapter position of child 0, heading views included.
     */
    @Override
    public int getFirstVisiblePosition()
    {
        return positionTracker.headerOffset;
    }

    /**
     * Heading views take the first positions of the wrapping adapter, so positions given by
     * callers, as in setSelection, are offset by this count.
     */
    public int getHeadingViewsCount()
    {
        return headerViews != null ? headerViews.size() : 0;
    }

    @Override
    public int getOverScrollMode()
    {
        return overScrollMode;
    }

    @Override
    @ViewDebug.CapturedViewProperty
    public int getSelectedItemPosition()
    {
        return selectedPosition;
    }

    @Override
    public View getSelectedView()
    {
        return getViewAt(selectedPosition);
    }

    public VisibilityAnimationManager getSelectionAnimationController()
    {
        return selectionAnimator;
    }

    public int getTrailingViewsCount()
    {
        return footerViews != null ? footerViews.size() : 0;
    }

    /**
     * Moves the row by the x change since the previous event. A reversal is adopted only after the
     * finger moves past the touch slop from where it reversed, so jitter does not flip
     * scrollDirection. When canScrollBy reports an edge, the movement goes to scrollBy as
     * overscroll.
     */
    @Override
    public final boolean onDrag(final BasicGestureHandler handler)
    {
        final int deltaX = handler.getCurrentX() - handler.getPreviousX();
        int direction = deltaX > 0 ? 1 : -1;
        if(scrollDirection != direction && !directionLocked) {
            directionLocked = true;
            dragStartX = handler.getCurrentX();
        } else if(directionLocked) {
            int dX = handler.getCurrentX();
            if(Math.abs(dragStartX - dX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                scrollDirection = direction;
                directionLocked = false;
            }
        }
        // child is read before canScrollBy runs, and delta removes any part of deltaX already
        // applied to it. On the overscroll path no child has moved, so delta equals deltaX.
        final View child = scrollDirection == 1 ? getChildAt(0) : getChildAt(getChildCount() - 1);
        final int left = child.getLeft();
        final boolean canscroll = deltaX != 0 ? positionTracker.canScrollBy(deltaX) : false;
        if(canscroll) {
            int delta = deltaX - (left - child.getLeft());
            positionTracker.scrollBy(delta);
        }
        return true;
    }

    /**
     * Turns the release into a fling when the x speed exceeds minFlingVelocity: the velocity is
     * clamped to plus or minus maxFlingVelocity, converted into a slot count, and the fling
     * runnable starts with a duration that grows by 10 percent per slot. A slower release outside
     * centered mode selects the previous selection again directly.
     */
    @Override
    public final boolean onDragEnd(final BasicGestureHandler handler)
    {
        int nextPosition = 0;
        if(touchState == 3) {
            System.err.println("onDragEnd() while touch is delegated to child, should not happen!!!");
            return false;
        }
        final float xVelocity = handler.getCurrentVelocityX();
        if(Math.abs(xVelocity) > minFlingVelocity) {
            final int xVelocityInt = (int)xVelocity;
            int initialVelocity = xVelocity < 0.0F ? Math.max(xVelocityInt, -maxFlingVelocity) : Math.min(xVelocityInt, maxFlingVelocity);
            View child = positionTracker.getChildAtPosition(motionPosition);
            // In centered mode, or when the touched item is no longer on screen, the child under
            // the list centre is the fling reference.
            if(layoutCentered || child == null)
            {
                int centerChildIndex = findChildIndexAt(getCenterX(), getCenterY());
                child = getChildAt(centerChildIndex);
                motionPosition = positionTracker.headerOffset + centerChildIndex;
                if(child == null)
                    throw new RuntimeException("Failed to obtain motion view");
            }
            ListFlingRunnable runnable = flingRunnable;
            int direction = scrollDirection;
            boolean limit = limitFling;
            FlingEndListener listener = flingEndListener;
            int distanceForFling;
            if(initialVelocity != 0) {
                runnable.positionTracker.listView.removeCallbacks(runnable);
                runnable.endListener = listener;
                runnable.startPosition = initialVelocity < 0 ? -1 : 1;
                // limitFling caps a new fling at a quarter of the maximum velocity; a fling in the
                // same direction as the one still running adds both velocities, capped at the
                // maximum.
                if(limit) {
                    if(runnable.velocity == 0.0F) {
                        initialVelocity = Math.min(runnable.initialOffset / 4, Math.abs(initialVelocity));
                    } else {
                        float velocity = initialVelocity;
                        if(Math.signum(velocity) == Math.signum(runnable.velocity))
                            initialVelocity = (int) Math.min(runnable.initialOffset, Math.abs(velocity + runnable.velocity));
                    }
                }
                runnable.targetPosition = 0;
                // Slot count is velocity times flingDistance over the maximum velocity, truncated.
                // With maximum 8000, flingDistance 3 and velocity 5000 it is 15000 / 8000 = 1, the
                // scale becomes 1.2, and the duration is minDuration plus 10 percent.
                distanceForFling = Math.abs(initialVelocity * runnable.flingDistance / runnable.initialOffset);
                float scale = distanceForFling * 0.2F + 1.0F;
                // A fling too slow for one slot still moves one slot when it points the same way
                // as the drag, with a larger scale.
                if(distanceForFling < 1 && runnable.startPosition == direction) {
                    scale += 0.2F;
                    distanceForFling = 1;
                }
                int duration = runnable.minDuration;
                int scrollDistance = runnable.positionTracker.measureChild(child, distanceForFling, runnable.startPosition);
                TanhInterpolator interpolator = runnable.scroller;
                interpolator.scale = scale;
                interpolator.reset();
                // flingState runs from 0 to the pixel distance given by measureChild, and the
                // runnable is posted for the next animation frame.
                runnable.flingState.start(0, scrollDistance, duration + (int)(distanceForFling * 0.1F * duration), runnable.scroller);
                runnable.scrollState = 1;
                View host = runnable.positionTracker.listView;
                host.postOnAnimation(runnable);
            } else {
                distanceForFling = 0;
            }
            // Only centered mode predicts the landing item: the centre child's position moved by
            // the slot count against scrollDirection, clamped to the last item. A negative result
            // leaves 0. Other modes keep previousSelectedPosition as the next selection.
            int nextSelectedPositionNew = previousSelectedPosition;
            if(layoutCentered) {
                nextSelectedPositionNew = motionPosition + (scrollDirection != -1 ? -distanceForFling : distanceForFling);
                if(nextSelectedPositionNew >= adapter.getCount())
                    nextPosition = adapter.getCount() - 1;
                else if(nextSelectedPositionNew >= 0)
                    nextPosition = nextSelectedPositionNew;
            } else {
                nextPosition = nextSelectedPositionNew;
            }
            setNextSelectedPositionInt(nextPosition);
        }
        else if(!layoutCentered)
            setSelectedPositionInAdapterWrapper(previousSelectedPosition);
        return true;
    }

    /**
     * Decides whether the drag belongs to the list. On the first movement, a mostly vertical move
     * sets touchState 3 and refuses, and later calls reset scrollDirection and refuse too;
     * otherwise touchState becomes 2. The drag is taken when the list is centered, when overscroll
     * mode is 0, or when the content exceeds the view. The parent is then told not to intercept,
     * the selection is cleared and the previous one is kept as the next.
     */
    @Override
    public final boolean onDragStart(final BasicGestureHandler handler)
    {
        final int deltaX = handler.getCurrentX() - handler.getStartX();
        final int deltaY = handler.getCurrentY() - handler.getStartY();
        switch(touchState)
        {
        case 1:
            if(Math.abs(deltaX) < Math.abs(deltaY))
            {
                touchState = 3;
                return false;
            } else
            {
                touchState = 2;
                break;
            }
        case 3:
            scrollDirection = 0;
            return false;
        default:
            break;
        }
        final boolean scrollHorizontal = overScrollMode == 0 || computeHorizontalScrollRange() > computeHorizontalScrollExtent();
        final boolean scrollVertical = overScrollMode == 0 || computeVerticalScrollRange() > computeVerticalScrollExtent();
        if(!(layoutCentered || scrollHorizontal || scrollVertical)) {
            touchState = 0;
            return false;
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
            scrollDirection = deltaX > 0 ? 1 : -1;
            dragStartX = handler.getCurrentX();
            // animateViews(false, …) runs on the selected view for 250 ms before the selection is
            // cleared.
            if(selectionAnimationEnabled)
                selectionAnimator.animateViews(false, this, getSelectedView(), 250L);
            if(selectedPosition != -1)
                setSelectedPositionInAdapterWrapper(-1);
            setNextSelectedPositionInt(previousSelectedPosition);
            return true;
        }
    }

    /**
     * Accepts a touch-down only on a child, counting half the spacing around each, and stores that
     * child's position as motionPosition. A touch during a running fling stops it, sets touchState
     * 2 and suppresses the tap. A disabled list refuses every touch.
     */
    @Override
    public final boolean onGestureDetectionTriggered(final MotionEvent event)
    {
        final float xPos = event.getX();
        final float yPos = event.getY();
        int actionIndex = event.getActionIndex();
        event.getToolType(actionIndex);
        if(!isEnabled())
            return false;
        int childIndex = findChildIndexAt((int)xPos, (int)yPos);
        if(childIndex != -1) {
            motionPosition = positionTracker.getPosition(childIndex);
            ListFlingRunnable runnable = flingRunnable;
            if(!runnable.flingState.finished) {
                runnable.positionTracker.listView.removeCallbacks(runnable);
                runnable.finish();
                tapSuppressed = true;
                touchState = 2;
                if(selectionAnimationEnabled)
                    selectionAnimator.animateViews(false, this, getChildAt(childIndex), 80L);
            } else {
                tapSuppressed = false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * With touchState 4 every event is intercepted and then ignored by onTouchEvent, so children
     * get nothing while the list is disabled. Otherwise events go to the gesture manager, and the
     * list takes the stream from the children once touchState is 2.
     */
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent event)
    {
        if(!(touchState != 4))
            return true;
        int action = event.getAction();
        // A down event resets the state first, so a state left over from an unfinished gesture
        // cannot keep intercepting.
        if(action == 0)
            touchState = 0;
        handleTouchEvent(event);
        return touchState == 2;
    }

    /**
     * Rebuilds the row around nextSelectedPosition. It returns early when reentered, without an
     * adapter, or with an empty adapter. When nothing changed and a next position is set, it only
     * remeasures and relays each child in place. A full rebuild recycles and removes all children,
     * has onScroll place and fill, then applies the selection and notifies listeners if it moved
     * or the data changed. getContext() must be an Activity, and nothing happens while the focused
     * view is a BookTitleView whose isInEditMode() is true.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        View current = ((Activity)getContext()).getCurrentFocus();
        boolean isEditTextVisible = current != null
                && current instanceof BookTitleView
                && current.isInEditMode();
        if(positionTracker != null && !isEditTextVisible) {
            layingOut = true;
            int childCount = getChildCount();
            for(int i = 0; i < childCount; i++)
                getChildAt(i).forceLayout();
            if(inLayout)
                return;
            inLayout = true;
            if(adapter == null) {
                inLayout = false;
                layingOut = false;
                return;
            }
            // After a data change the selection is clamped to the new range: past the end becomes
            // the last item, and none becomes 0, or the first non-heading item when
            // selectHeaderOnEmpty is set and such an item exists. Selection 9 with 7 items becomes
            // 6.
            if(dataChanged) {
                int newSelected = getSelectedItemPosition();
                if(newSelected >= adapter.getCount())
                    newSelected = adapter.getCount() - 1;
                else if(newSelected < 0) {
                    if(selectHeaderOnEmpty && adapter.getCount() > getHeadingViewsCount())
                        newSelected = getHeadingViewsCount();
                    else
                        newSelected = 0;
                }
                nextSelectedPosition = newSelected;
            }
            // Without a next position, falls back to the current selection, then the previous one,
            // then 0.
            if(nextSelectedPosition < 0) {
                if((nextSelectedPosition = selectedPosition) == -1) {
                    int previous = previousSelectedPosition;
                    nextSelectedPosition = previous == -1 ? 0 : previous;
                }
            } else if(!dataChanged && !changed && !visibilityChanged) {
                int count = getChildCount();
                for(int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    // Each child is remeasured at exactly its current size and laid out where it
                    // is, so the arrangement survives a plain layout pass.
                    child.measure(View.MeasureSpec.makeMeasureSpec(child.getWidth(), 1073741824),
                            View.MeasureSpec.makeMeasureSpec(child.getHeight(), 1073741824));
                    child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                }
                setNextSelectedPositionInt(selectedPosition);
                inLayout = false;
                layingOut = false;
                return;
            }
            if(adapter.getCount() == 0) {
                layingOut = false;
                inLayout = false;
                return;
            }
            // The old selected view is taken before recycling, so setSelectedViewAndPosition can
            // clear its selected state afterwards.
            View selectedView = getSelectedView();
            int count = getChildCount();
            for(int i = 0; i < count; i++)
            {
                int position = positionTracker.getPosition(i);
                recycleView(getChildAt(i), position);
            }
            removeAllViewsInLayout();
            // Running selection animations are ended and forgotten, since their views were just
            // recycled.
            if(selectionAnimationEnabled && !dataChanged) {
                VisibilityAnimationManager manager = selectionAnimator;
                if(manager.animatorSet.isStarted())
                    manager.animatorSet.end();
                manager.animators.clear();
                manager.viewAnimators.clear();
                manager.animating = false;
            }
            positionTracker.onScroll(nextSelectedPosition);
            // Scrap views the fill did not reuse are removed from the hierarchy and the list is
            // emptied, so each layout ends with no scrap left.
            for(View view : scrapViews)
                removeDetachedView(view, true);
            scrapViews.clear();
            int oldSelected = selectedPosition;
            setSelectedViewAndPosition(selectedView, nextSelectedPosition);
            if(oldSelected != nextSelectedPosition || dataChanged)
                notifyItemSelected();
            setNextSelectedPositionInt(selectedPosition);
            layingOut = false;
        }
        inLayout = false;
        dataChanged = false;
        layingOut = false;
        visibilityChanged = false;
    }

    /**
     * Fires the long-click listener for the touched item unless touchState is 3 (vertical) or
     * still 1 from the down event, the touch stopped a fling, or no child was hit. It returns true
     * whenever those checks pass, even without a listener.
     */
    @Override
    public final boolean onLongPressStart(final BasicGestureHandler handler)
    {
        if(touchState != 3 && touchState != 1 && !tapSuppressed && motionPosition != -1) {
            View m = getViewAt(motionPosition);
            long id = adapter.getItemId(motionPosition);
            AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
            if(listener != null)
                listener.onItemLongClick(this, m, motionPosition, id);
            return true;
        }
        else
            return false;
    }

    /**
     * The height wraps the template item plus padding and scrollbar when it is unspecified,
     * at-most or wrap_content. The width wraps all items side by side, limited by an at-most size.
     * Example: 10 items of 190 with spacing 10 and 20 padding on each side want 2040 px, so an
     * at-most 1080 gives 1080.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final LayoutStrategy tracker = (LayoutStrategy) positionTracker;
        tracker.getClass();
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        ListAdapter trackerAdapter = tracker.listView.adapter;
        final int adapterCount = trackerAdapter == null ? 0 : trackerAdapter.getCount();
        int childWidth = 0;
        int childHeight;
        // The template is measured only when there are items and the height is unspecified or
        // wrap_content; otherwise childWidth stays 0.
        if(adapterCount > 0 && (heightMode == 0 || layoutParams.height == -2)) {
            final View header = tracker.measureHeader(heightMeasureSpec);
            childWidth = header.getMeasuredWidth();
            childHeight = header.getMeasuredHeight();
        } else {
            childHeight = 0;
        }
        if(heightMode == 0 || heightMode == Integer.MIN_VALUE || layoutParams.height == -2) {
            Rect padding = tracker.bounds;
            int desiredHeight = ExtendedListView.getScrollbarHeight(tracker.listView) + padding.top + padding.bottom + childHeight;
            if(heightMode != Integer.MIN_VALUE || desiredHeight < heightSize)
                heightSize = desiredHeight;
        }
        Rect padding = tracker.bounds;
        int desiredWidth = (tracker.firstPosition + childWidth) * adapterCount + padding.left + padding.right;
        int maxWidth = (widthMode == 0 || widthMode == Integer.MIN_VALUE) && (widthMode != Integer.MIN_VALUE || desiredWidth < widthSize) ? desiredWidth : widthSize;
        ExtendedListView.setMeasuredSize(tracker.listView, maxWidth, heightSize);
        tracker.childWidth = childWidth;
        // currentPosition and maxDistance take the width and height specs, which measureChildView
        // and measureHeader read back.
        tracker.currentPosition = widthMeasureSpec;
        tracker.maxDistance = heightMeasureSpec;
    }

    /**
     * Applies a new overscroll amount: children move by the change from pendingTarget, offscreen
     * ones are recycled, the opened side is filled, and pendingTarget becomes scrollX.
     * pendingTarget 30 with scrollX 50 moves every child 20 right.
     */
    @Override
    public final void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY)
    {
        LayoutStrategy tracker = (LayoutStrategy) positionTracker;
        int current = tracker.pendingTarget;
        if(current != scrollX) {
            ViewGroup host = tracker.listView;
            int offset = scrollX - current;
            int childCount = host.getChildCount();
            while(--childCount >= 0)
                host.getChildAt(childCount).offsetLeftAndRight(offset);
            boolean start = scrollX > 0;
            tracker.detachOffscreenViews(start);
            if(start)
                tracker.fillTrailingEdge();
            else
                tracker.fillLeadingEdge();
            for(View view : tracker.listView.scrapViews)
                tracker.listView.removeDetachedView(view, false);
            tracker.listView.invalidate();
            tracker.pendingTarget = scrollX;
        }
    }

    /**
     * state must be a SavedState. The selection is restored as both the selected and the next
     * position, the first position goes into the strategy, and dataChanged makes the next layout
     * clamp both against the current adapter.
     */
    @Override
    public final void onRestoreInstanceState(Parcelable state)
    {
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        dataChanged = true;
        setSelectedPositionInt(nextSelectedPosition = savedState.selectedItemPosition);
        positionTracker.headerOffset = savedState.firstItemPosition;
    }

    /**
     * Reads the adapter only when children exist; otherwise firstItemPosition keeps 0.
     */
    @Override
    public final Parcelable onSaveInstanceState()
    {
        SavedState superState = new SavedState(super.onSaveInstanceState());
        boolean isValidScrollState = getChildCount() > 0 && adapter.getCount() > 0;
        superState.selectedItemPosition = selectedPosition;
        if(isValidScrollState)
            superState.firstItemPosition = positionTracker.headerOffset;
        return superState;
    }

    /**
     * Clicks only in touchState 2, which onTouchEvent sets on every non-down event before
     * forwarding it, and only on a touched item whose view has no focusable content. Items with
     * focusable descendants are not clicked through performItemClick.
     */
    @Override
    public final boolean onSingleTapUp(final BasicGestureHandler handler)
    {
        if(touchState != 2)
            return false;
        if(motionPosition != -1 && !tapSuppressed)
        {
            View motionView;
            if((motionView = getViewAt(motionPosition)) != null && !motionView.hasFocusable()) {
                long id = getItemIdAtPosition(motionPosition);
                touchState = 0;
                return performItemClick(motionView, motionPosition, id);
            }
        }
        return false;
    }

    /**
     * When the size turns from wider-than-tall to taller-than-wide, the cached template and both
     * stored specs are reset to unspecified, forcing a new template measurement. The opposite turn
     * keeps them.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if(oldw > oldh && w < h) {
            ListPositionTracker tracker = positionTracker;
            tracker.focusedChild = null;
            tracker.currentPosition = View.MeasureSpec.makeMeasureSpec(0, 0);
            tracker.maxDistance = View.MeasureSpec.makeMeasureSpec(0, 0);
        }
    }

    /**
     * Ignores everything in touchState 4. It returns true only for the down event, which is enough
     * for the framework to keep delivering the stream, and each later event first sets touchState
     * 2. Up and cancel end the gesture through finishTouchGesture.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event)
    {
        if(!(touchState != 4))
            return false;
        boolean allowedDirect = false;
        int action = event.getAction();
        if(action == 0)
            allowedDirect = true;
        else
            touchState = 2;
        handleTouchEvent(event);
        if(action == 1)
            finishTouchGesture();
        else if(action == 3)
            finishTouchGesture();
        return allowedDirect;
    }

    /**
     * Hiding resets touchState. Showing drops the anchor and forces a full rebuild through
     * visibilityChanged.
     */
    @Override
    public final void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(!isShown()) {
            touchState = 0;
        } else {
            visibilityChanged = true;
            positionTracker.recycleChild(null);
            requestLayout();
        }
    }

    /**
     * Clamps the overscroll to plus or minus maxOverScrollX around the range and forwards it to
     * onOverScrolled unless the mode is 2. Horizontal overscroll is allowed in mode 0, or in mode
     * 1 when the content is wider than the view; otherwise the limit is 0. With range 0 from
     * scrollBy, a 200 px limit, pendingTarget 190 and a 30 px step, the result is 200 and clampedX
     * is true.
     */
    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        int mode = overScrollMode;
        final int scrollRange = computeHorizontalScrollRange();
        final int scrollExtent = computeHorizontalScrollExtent();
        final boolean canScrollHorizontal = scrollRange > scrollExtent;
        final boolean canScrollVertical = computeVerticalScrollRange() > computeVerticalScrollExtent();
        final boolean overScrollVertically = mode == 0 || mode == 1 && canScrollVertical;
        int newScrollX = scrollX + deltaX;
        if(!(mode == 0 || mode == 1 && canScrollHorizontal))
            maxOverScrollX = 0;
        int newScrollY = scrollY + deltaY;
        if(!overScrollVertically)
            maxOverScrollY = 0;
        final int left = -maxOverScrollX;
        final int right = maxOverScrollX + scrollRangeX;
        final int top = -maxOverScrollY;
        final int bottom = maxOverScrollY + scrollRangeY;
        boolean clampedX;
        if(newScrollX > right) {
            newScrollX = right;
            clampedX = true;
        } else if(newScrollX >= left) {
            clampedX = false;
        } else {
            newScrollX = left;
            clampedX = true;
        }
        boolean clampedY;
        if(newScrollY > bottom) {
            newScrollY = bottom;
            clampedY = true;
        } else if(newScrollY >= top) {
            clampedY = false;
        } else {
            newScrollY = top;
            clampedY = true;
        }
        if(mode != 2)
            onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);
        return clampedX || clampedY;
    }

    /**
     * Appends a fixed view. Before an adapter is set it only lands in the list. With a
     * HeadingViewListAdapter the wrapper's areAllItemsSelectable is recomputed from all its header
     * and footer infos and a change is announced. A plain adapter already in place makes it throw.
     */
    public final void addHeadingOrTrailingView(final View child, final ArrayList<HeadingViewListAdapter.FixedViewInfo> views)
    {
        if(adapter != null && !(adapter instanceof HeadingViewListAdapter))
            throw new UnsupportedOperationException("Adding header or trailing views once setAdapter() has been called is not allowed");
        views.add(new HeadingViewListAdapter.FixedViewInfo(child));
        if(adapter != null) {
            HeadingViewListAdapter headerAdapter = (HeadingViewListAdapter)adapter;
            boolean allSelectable = true;
            Iterator<HeadingViewListAdapter.FixedViewInfo> iterator = headerAdapter.headerViewInfos.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                HeadingViewListAdapter.FixedViewInfo headerviewinfo = iterator.next();
                if(!headerviewinfo.isSelectable)
                {
                    allSelectable = false;
                    break;
                }
            } while(true);
            if(allSelectable) {
                iterator = headerAdapter.footerViewInfos.iterator();
                do {
                    if(!iterator.hasNext())
                        break;
                    HeadingViewListAdapter.FixedViewInfo footerviewinfo = iterator.next();
                    if(!footerviewinfo.isSelectable) {
                        allSelectable = false;
                        break;
                    }
                } while(true);
            }
            headerAdapter.areAllItemsSelectable = allSelectable;
            if(observer != null)
                observer.onChanged();
        }
    }

    /**
     * Child showing the adapter position, as found by the strategy, or whatever it returns for a
     * position not on screen.
     */
    public final View getViewAt(final int position)
    {
        return positionTracker.getChildAtPosition(position);
    }

    /**
     * Direct removals throw; removal happens only inside layout through removeAllViewsInLayout,
     * detachViewsFromParent and the private superRemoveViewsInLayout.
     */
    @Override
    public final void removeAllViews()
    {
        throw new UnsupportedOperationException("Views cannot be removed directly, try modifying the adapter");
    }

    /**
     * Skips the framework call when there are no children.
     */
    @Override
    public final void removeAllViewsInLayout()
    {
        if(getChildCount() != 0)
            super.removeAllViewsInLayout();
    }

    @Override
    public final void removeDetachedView(final View child, final boolean animate)
    {
        super.removeDetachedView(child, animate);
    }

    @Override
    public final void removeView(final View child)
    {
        throw new UnsupportedOperationException("Views cannot be removed directly, try modifying the adapter");
    }

    @Override
    public final void removeViewAt(final int position)
    {
        throw new UnsupportedOperationException("Views cannot be removed directly, try modifying the adapter");
    }

    @Override
    public final void removeViewInLayout(final View view)
    {
        throw new UnsupportedOperationException("Views cannot be removed directly, try modifying the adapter");
    }

    @Override
    public final void removeViews(final int start, final int count)
    {
        throw new UnsupportedOperationException("Views cannot be removed directly, try modifying the adapter");
    }

    @Override
    public final void removeViewsInLayout(final int start, final int count)
    {
        throw new UnsupportedOperationException("Views cannot be removed directly, try modifying the adapter");
    }

    /**
     * Dropped while canRequestLayout is false, so moving children during a gesture or scroll does
     * not trigger a rebuild around nextSelectedPosition. Dropped requests are not kept for later.
     */
    @Override
    public final void requestLayout() {
        if(canRequestLayout())
            super.requestLayout();
    }

    /**
     * Returns the index of the child under the given point, counting half the item spacing on each side, or -1.
     */
    public final int findChildIndexAt(int x, int y)
    {
        System.currentTimeMillis();
        if(touchRect == null)
            touchRect = new Rect();
        int halfSpacing = itemSpacing / 2;
        for(int r = 0; r < getChildCount(); r++)
        {
            View child = getChildAt(r);
            // Each hit box widens the child by half the spacing on both sides, and the first match
            // in index order wins. Spacing 10 makes a 100-wide child at 200 hit from 195 to 305.
            touchRect.set(child.getLeft() - halfSpacing, child.getTop(), child.getRight() + halfSpacing, child.getBottom());
            if(touchRect.contains(x, y, x, y))
                return r;
        }

        return -1;
    }

    /**
     * Clears the activated state of every child, then activates the child showing position if it
     * is on screen.
     */
    public void setActivation(int position) {
        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.setActivated(false);
        }

        View newly = getViewAt(position);
        if(newly != null)
            newly.setActivated(true);
    }

    public void setAnimateAppearing(boolean animateAppearing) {
        this.animateAppearing = animateAppearing;
    }

    public void setAnimateDisappearing(boolean animateDisappearing) {
        this.animateDisappearing = animateDisappearing;
    }

    public void setDataChangeAnimationListener(DataChangeAnimationListener listener)
    {
        dataChangeListener = listener;
    }

    /**
     * Disabling while touchState is 0, 1 or already 4 sets 4, and enabling leaves 4 for 0. During
     * a drag (2) or a vertical touch (3) only the enabled flag changes.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        int state = touchState;
        if(state == 0 || state == 4 || state == 1) {
            if(!enabled)
                touchState = 4;
            else if(state == 4)
                touchState = 0;
        }
        super.setEnabled(enabled);
    }

    /**
     * A change replaces the strategy and its fling runnable; nothing here requests a layout.
     */
    public void setLatourOrderInverse(boolean latourOrderInverse)
    {
        if(latourOrderInverse != this.latourOrderInverse) {
            this.latourOrderInverse = latourOrderInverse;
            setLayoutStrategy(createLayoutStrategy());
        }
    }

    /**
     * Builds a new strategy even when the value is unchanged, and invalidates without requesting a
     * layout.
     */
    public void setLayoutCentered(boolean layoutCentered)
    {
        this.layoutCentered = layoutCentered;
        setLayoutStrategy(createLayoutStrategy());
        invalidate();
    }

    public void setNextSelectedPositionInt(int position)
    {
        nextSelectedPosition = position;
    }

    /**
     * Values other than 0, 1 and 2 throw IllegalArgumentException; the value is kept only in
     * overScrollMode.
     */
    @Override
    public void setOverScrollMode(int mode)
    {
        if(mode != 0 && mode != 1 && mode != 2)
            throw new IllegalArgumentException(SyncStatusCodes.concat("Invalid overscroll mode ", mode));
        overScrollMode = mode;
    }

    /**
     * Keeps the shared padding rect in step, so the strategy's bounds see the change without a new
     * strategy. paddingRect is null until setLayoutStrategy first runs in the constructor.
     */
    @Override
    public final void setPadding(int left, int top, int right, int bottom)
    {
        super.setPadding(left, top, right, bottom);
        Rect padding = paddingRect;
        if(padding != null)
            padding.set(left, top, right, bottom);
    }

    /**
     * Passes the currently selected view so its selected state is cleared.
     */
    public void setSelectedPositionInt(final int position)
    {
        setSelectedViewAndPosition(getSelectedView(), position);
    }

    /**
     * Takes a position among the adapter's own items, heading views excluded, and acts only when
     * no fling runs and no change animation has set dataValid; otherwise the request is ignored.
     */
    @Override
    public void setSelection(final int position)
    {
        if(flingRunnable.flingState.finished && !positionTracker.dataValid)
            setSelectedPositionInAdapterWrapper(getHeadingViewsCount() + position);
    }

    /**
     * A provider enables the selection animations and at once runs animateViews(true, …) on the
     * selected view with 0 duration; null disables them and drops the manager.
     */
    public void setSelectionAnimatorProvider(final AnimatorProvider animatorProvider)
    {
        if(animatorProvider != null) {
            selectionAnimationEnabled = true;
            (selectionAnimator = new VisibilityAnimationManager(animatorProvider)).animateViews(true, this, getSelectedView(), 0L);
        } else {
            selectionAnimationEnabled = false;
            selectionAnimator = null;
        }
    }

    /**
     * Layout requests pass only when not laying out, no fling or scroll is running, and touchState
     * is 0 or 4.
     */
    public final boolean canRequestLayout() {
        return !(layingOut || inLayout || (flingRunnable != null && !flingRunnable.flingState.finished) || (touchState != 0 && touchState != 4));
    }

    /**
     * Measures a child against the specs stored by onMeasure minus the padding. A child without
     * params gets wrap_content width and match_parent height.
     */
    public final void measureChildView(final View child) {
        ListPositionTracker tracker = positionTracker;
        tracker.getClass();
        if(child != null)
        {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if(params == null) {
                params = new ViewGroup.LayoutParams(-2, -1);
                child.setLayoutParams(params);
            }
            int height = ViewGroup.getChildMeasureSpec(tracker.maxDistance, tracker.bounds.top + tracker.bounds.bottom, params.height);
            int width = ViewGroup.getChildMeasureSpec(tracker.currentPosition, tracker.bounds.left + tracker.bounds.right, params.width);
            child.measure(width, height);
        }
    }

    /**
     * Reports the selection to the OnItemSelectedListener. A negative position reports nothing
     * selected, with inLayout set around the call so layout requests from the listener are
     * dropped.
     */
    public final void notifyItemSelected()
    {
        if(getOnItemSelectedListener() == null)
            return;
        int position = getSelectedItemPosition();
        if(position >= 0) {
            View view = getSelectedView();
            getOnItemSelectedListener().onItemSelected(this, view, position, getAdapter().getItemId(position));
        } else {
            boolean wasInLayout = inLayout;
            if(!wasInLayout)
                inLayout = true;
            getOnItemSelectedListener().onNothingSelected(this);
            if(!wasInLayout)
                inLayout = false;
        }
    }

    /**
     * Ends a touch. A remaining overscroll is released by flinging from pendingTarget, and in
     * centered mode the next selection becomes getLastPosition or getFirstPosition by its sign.
     * With no overscroll and no fling running, centered mode scrolls to the child under the
     * centre, and other modes apply nextSelectedPosition through the selection wrapper.
     */
    public final void finishTouchGesture()
    {
        if(tapSuppressed && !layoutCentered)
            setNextSelectedPositionInt(previousSelectedPosition);
        ListPositionTracker tracker = positionTracker;
        int pending = tracker.pendingTarget;
        if(pending != 0) {
            if(layoutCentered)
                setNextSelectedPositionInt(pending < 0 ? tracker.getLastPosition() : tracker.getFirstPosition());
            flingRunnable.fling(positionTracker.pendingTarget, flingEndListener);
            motionPosition = -1;
        } else if(flingRunnable.flingState.finished) {
            if(layoutCentered) {
                System.currentTimeMillis();
                int currentListElement = previousSelectedPosition;
                if(layoutCentered) {
                    int i = findChildIndexAt(getCenterX(), getCenterY());
                    if(i != -1) {
                        currentListElement = positionTracker.getPosition(i);
                        setNextSelectedPositionInt(currentListElement);
                        flingRunnable.scrollToPosition(currentListElement, flingEndListener);
                    }
                } else {
                    setNextSelectedPositionInt(currentListElement);
                    flingRunnable.scrollToPosition(currentListElement, flingEndListener);
                }
            } else {
                setSelectedPositionInAdapterWrapper(nextSelectedPosition);
            }
            motionPosition = -1;
        }
    }

    /**
     * Forwards the event to the gesture manager, skipping an event that was already handled.
     */
    public final void handleTouchEvent(MotionEvent event)
    {
        if(event != null && event.getAction() == lastTouchAction && event.getEventTime() == lastTouchTime)
            return;
        final int action = event.getActionMasked();
        // touchState is 1 while the gesture manager handles a down and goes back to 0 after an up
        // or cancel.
        if(action == 0)
            touchState = 1;
        gestureManager.onTouchEvent(event);
        if(action == 1 || action == 3)
            touchState = 0;
        lastTouchAction = action;
        lastTouchTime = event.getEventTime();
    }

    /**
     * Ends the view's selection animation and restores full alpha and visibility, so a reused view
     * never comes back faded or hidden.
     */
    public final void recycleView(View view, int position)
    {
        if(selectionAnimationEnabled) {
            Animator anim = selectionAnimator.viewAnimators.get(view);
            if(anim != null)
                anim.end();
        }
        if(view.getAlpha() < 1.0F)
            view.setAlpha(1.0F);
        view.setVisibility(View.VISIBLE);
        // no recycling for view headers
        if(adapter != null && adapter.getItemViewType(position) == -2)
            return;
        scrapViews.add(view);
    }

    /**
     * latourOrderInverse yields a ReversedLayoutStrategy in both branches; otherwise
     * layoutCentered picks the centered or the plain strategy.
     */
    public final LayoutStrategy createLayoutStrategy() {
        if(latourOrderInverse)
            return layoutCentered ? new ReversedLayoutStrategy(this) : new ReversedLayoutStrategy(this);
        return layoutCentered ? new CenteredLayoutStrategy(this) : new LayoutStrategy(this);
    }

    @Override
    public final void addView(final View child, final int index, final ViewGroup.LayoutParams params)
    {
        throw new UnsupportedOperationException("Views cannot be added directly, try modifying the adapter");
    }

    @Override
    public ListAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Unregisters the observer from the old adapter, wraps the new one when heading or trailing
     * views exist, registers the observer and sets dataChanged so the next layout rebuilds. With
     * null, all children are removed.
     */
    @Override
    public void setAdapter(final ListAdapter adapter)
    {
        if(this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        if(headerViews == null && footerViews == null)
            this.adapter = adapter;
        else
            this.adapter = new HeadingViewListAdapter(headerViews, footerViews, adapter);
        if(this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
            dataChanged = true;
            invalidate();
            requestLayout();
        } else {
            removeAllViewsInLayout();
            invalidate();
            requestLayout();
        }
    }

    @Override
    public final void addView(final View child, final ViewGroup.LayoutParams params)
    {
        throw new UnsupportedOperationException("Views cannot be added directly, try modifying the adapter");
    }

    /**
     * Double taps, long-press progress and end, confirmed taps and interruptions are not handled;
     * returning false leaves them unconsumed.
     */
    @Override
    public final boolean onDoubleTap(final BasicGestureHandler handler)
    {
        return false;
    }

    @Override
    public final void onGestureInterrupted()
    {
    }

    @Override
    public final boolean onLongPressEnd(final BasicGestureHandler handler)
    {
        return false;
    }

    @Override
    public final boolean onLongPressProgress(final BasicGestureHandler handler)
    {
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(final BasicGestureHandler handler)
    {
        return false;
    }

    /**
     * Reaches ViewGroup's removal past the throwing override, for replaceChildView.
     */
    private void superRemoveViewsInLayout(int start, int count)
    {
        super.removeViewsInLayout(start, count);
    }

    /**
     * Reaches ViewGroup.addViewInLayout for replaceChildView.
     */
    private boolean superAddViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout)
    {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }
}
